package com.velnemex.fransat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.service.DataService;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.fransat.util.TimeHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubs.TVDataServer;

/**
 * The model's own calls against the stand-in TV data server.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private static TVDataServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new TVDataServer();
    }

    @Before
    public void pointAtServer() {
        TVHttpClient.API_HOST = sServer.url();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** Starts an asynchronous call and waits for the one value its callback hands back. */
    @SuppressWarnings("unchecked")
    static <T> T result(Consumer<Consumer<T>> call) throws InterruptedException {
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        call.accept(value -> results.add(new Object[] { value }));
        Object[] result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return (T) result[0];
    }

    @Test
    public void lineupsAndActiveBouquet() throws Exception {
        Map<String, TVChannelLineup> lineups = result(cb -> TVChannelLineup.availableChannelLineups(cb::accept));
        assertTrue(lineups.keySet().containsAll(Arrays.asList("fransat", "tnt", "webtv")));
        TVChannelLineup fransat = TVChannelLineup.activeInstance();
        assertEquals("fransat", fransat.name);
        assertEquals(6, fransat.channels.size());
        assertEquals("TF1", fransat.channels.get(0).name);
        assertEquals(14, fransat.channels.get(5).zapCode);
        assertEquals(5, lineups.get("tnt").channels.size());
        assertEquals(2, lineups.get("webtv").channels.size());
        assertEquals(sServer.url() + "/live/tf1.m3u8", fransat.channels.get(0).liveStream.toString());
    }
}
