/*
 * Tests channel detection end to end. setUp registers three channels with distinct audio on a
 * local stub server and points the parser's config URL at it. Each test plays a clip, then
 * initialises and starts the SynchroScreen singleton with this class as its result listener. It
 * then pumps the main looper until a live result, an error or enough compare requests arrive.
 * Callbacks record into volatile fields, and tearDown stops all processes and clears the audio
 * source and server so the next test starts fresh.
 */
package com.midevik.synchroscreenlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.midevik.synchroscreenlib.server.XMLParser;
import com.midevik.synchroscreenlib.utils.ResultListener;
import com.midevik.synchroscreenlib.utils.SSDetectionFileResult;
import com.midevik.synchroscreenlib.utils.SSDetectionLiveResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.SynchroScreenServer;

/**
 * Channel detection through SynchroScreen's public calls, with the microphone hearing a
 * channel's audio and the stand-in server matching it.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchroScreenTest implements ResultListener {

    private SynchroScreenServer mServer;
    private volatile SSDetectionLiveResult mLive;
    private volatile Integer mError;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        mServer = new SynchroScreenServer();
        mServer.addChannel(1, "TF1", SynchroScreenServer.audio(1, 12));
        mServer.addChannel(2, "France 2", SynchroScreenServer.audio(2, 12));
        mServer.addChannel(3, "France 3", SynchroScreenServer.audio(3, 12));
        // URL_CONFIG is static, so each test's server base replaces the previous one before listen
        // starts detection.
        XMLParser.URL_CONFIG = mServer.configBase();
    }

    @After
    public void tearDown() {
        SynchroScreen.getInstance().stopAllProcesses();
        ShadowAudioRecord.clearSource();
        mServer.stop();
    }

    private void listen(final byte[] pcm) throws Exception {
        SynchroScreenServer.play(pcm);
        SynchroScreen synchroScreen = SynchroScreen.getInstance();
        synchroScreen.initWithId(RuntimeEnvironment.getApplication(), SynchroScreenServer.CUSTOMER, "live_prod", true);
        synchroScreen.setOnReturnResult(this);
        synchroScreen.start();
    }

    private void waitFor(int compares) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // Stops at the first of four conditions: a live result, an error, at least the given
        // number of compare requests, or 30 s. Integer.MAX_VALUE disables the count, so those
        // tests wait for a callback or the deadline.
        while (mLive == null && mError == null && mServer.compares.size() < compares && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final sleep and idle lets callbacks posted to the main looper just as the loop ended
        // run before the assertions.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void channelAudioGivesLiveResult() throws Exception {
        listen(SynchroScreenServer.audio(2, 12));
        waitFor(Integer.MAX_VALUE);
        // audio(2, 12) is the clip registered for channel 2, so the live result carries service id
        // "2" and that channel's registered name.
        assertEquals("2", mLive.getServiceId());
        assertEquals("France 2", mLive.getServiceName());
        // The first compare request must carry the customer id that was passed to initWithId.
        assertTrue(mServer.compares.size() >= 2);
        assertEquals(SynchroScreenServer.CUSTOMER, mServer.compares.get(0).getString("customerID"));
    }

    @Test
    public void unknownAudioGivesNoLiveResult() throws Exception {
        listen(SynchroScreenServer.audio(99, 12));
        // Channel 99 was never registered, so this waits for four compare requests instead of a
        // callback, then checks that neither a result nor an error arrived.
        waitFor(4);
        assertTrue(mServer.compares.size() >= 4);
        assertNull(mLive);
        assertNull(mError);
    }

    @Test
    public void serverFailureReachesErrorCallback() throws Exception {
        // Every compare now answers HTTP 503, which is expected to reach the error callback as
        // code -14.
        mServer.compareStatus = 503;
        listen(SynchroScreenServer.audio(2, 12));
        waitFor(Integer.MAX_VALUE);
        assertEquals(Integer.valueOf(-14), mError);
        assertNull(mLive);
    }

    @Test
    public void reinitialisedConfigurationHasItsFilterOff() {
        com.midevik.synchroscreenlib.common.ConfigurationData config = com.midevik.synchroscreenlib.common.ConfigurationData.getInstance();
        // initValues must reset a filter set beforehand: "true" here reads back as false after the
        // reset.
        config.setFilter("true");
        config.initValues();
        assertFalse(config.getFilter());
    }

    @Override
    public void synchroScreenDidSendLiveResult(SSDetectionLiveResult result) {
        // Stored for waitFor's loop, which stops as soon as this is non-null.
        mLive = result;
    }

    @Override
    public void synchroScreenDidSendFileResult(SSDetectionFileResult result) {
    }

    @Override
    public void synchroScreenDidSendError(int errorCode, String errorMsg) {
        mError = errorCode;
    }
}
