package com.velnemex.fransat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.velnemex.fransat.model.TVHttpClient;
import com.velnemex.fransat.service.DataService;

import org.json.JSONArray;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.controlpoint.ControlPoint;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.TVDataServer;
import stubs.TwitterServer;

/**
 * Runs the app as a user starts it: the stand-ins up, the app pointed at them, the launcher
 * intent launched, and helpers to wait for the screen and read it.
 */
public class AppRun {

    public static TVDataServer sData;
    public static TwitterServer sTwitter;

    public static void startStandIns() throws Exception {
        // The servers and the twitter4j properties are set once per JVM and shared by later tests.
        if (sData == null) {
            sData = new TVDataServer();
            sTwitter = new TwitterServer("http://www.magazine.example/twitterCallback");
            // twitter4j's own settings point it at the stand-in.
            System.setProperty("twitter4j.oauth.consumerKey", "fransat");
            System.setProperty("twitter4j.oauth.consumerSecret", "fransat-secret");
            System.setProperty("twitter4j.restBaseURL", sTwitter.url() + "/1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", sTwitter.url() + "/oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", sTwitter.url() + "/oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", sTwitter.url() + "/oauth/access_token");
        }
        TVHttpClient.API_HOST = sData.url();
        // Each test is a new process: the download pool and the settings of the application that
        // earlier tests left behind go.
        forget(TVHttpClient.class, "sInstance");
        // Nulls the static field by reflection; the name must match exactly, or getDeclaredField
        // throws NoSuchFieldException.
        forget(com.velnemex.fransat.util.SettingsHelper.class, "_sTHIS");
        // The platform's part of binding: the services the app binds run and hand their binders.
        bindable(DataService.class);
        bindable(AndroidUpnpServiceImpl.class);
        // The home network is loopback: the boxes and TVs are searched and answer there.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.gateway = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ControlPoint.SEARCH_HOST = "127.0.0.1";
        ControlPoint.SEARCH_PORT = SSDP_PORT;
    }

    /**
     * Does what a browser does with the page a WebView was given (Robolectric renders none): it
     * follows the stand-in's answer and tells the page's client where it ended.
     */
    public static void browse(android.webkit.WebView webView) throws Exception {
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so a 3xx's Location is the page reported as reached.
        page.setInstanceFollowRedirects(false);
        // A 302 gives its Location; a 200 gives the URL itself.
        String url = page.getResponseCode() / 100 == 3 ? page.getHeaderField("Location") : page.getURL().toString();
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /** Fills the Free box login popup with the stand-in's account and a password, and confirms. */
    public static void freeBoxLogin(android.app.Activity popup, String password) {
        ((android.widget.EditText) popup.findViewById(R.id.editTextLogin)).setText("abonne@free.fr");
        ((android.widget.EditText) popup.findViewById(R.id.editTextPassword)).setText(password);
        popup.findViewById(R.id.buttonConfirm).performClick();
    }

    /** Chooses a bouquet in the phone's settings list, as a user taps it by its shown name, and returns the list. */
    public static android.widget.ExpandableListView chooseBouquet(android.app.Activity main, String bouquet) throws Exception {
        main.findViewById(R.id.buttonSettings).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.listViewSettings) != null));
        android.widget.ExpandableListView settings = (android.widget.ExpandableListView) main.findViewById(R.id.listViewSettings);
        // The group is expanded so that its rows get created.
        settings.expandGroup(com.velnemex.fransat.ui.screens.settings.SettingsPhoneAdapter.ITEM_LINEUPS);
        final View[] cell = new View[1];
        assertTrue(waitFor(() -> {
            ViewGroup lineups = (ViewGroup) main.findViewById(R.id.layoutLineups);
            for (int i = 0; lineups != null && i < lineups.getChildCount(); i++) {
                TextView name = (TextView) lineups.getChildAt(i).findViewById(R.id.textViewName);
                // isShown skips hidden cells; of several matching cells, the last wins.
                if (name.isShown() && bouquet.equals(name.getText().toString())) {
                    cell[0] = lineups.getChildAt(i);
                }
            }
            return cell[0] != null;
        }));
        cell[0].performClick();
        // Two seconds for the chosen bouquet to apply.
        pass(Duration.ofSeconds(2));
        return settings;
    }

    private static void forget(Class<?> singleton, String field) throws Exception {
        java.lang.reflect.Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Where the device stand-ins answer searches in a run. */
    public static final int SSDP_PORT = 41900;

    public static void bindable(Class<? extends Service> serviceClass) {
        // The service is created once; every bind for this intent gets the same binder.
        Service service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    private static TimeZone sZone;

    /**
     * Sets a device time zone in which tonight (the stand-in's 21:00 to 24:00 UTC) is still ahead
     * for hours, so every tab of the screens shows; chosen once, so a run keeps it.
     */
    public static void tonightAhead() {
        if (sZone == null) {
            // Hour of the wall clock in UTC: at 18 UTC the zone is GMT-04:00, local time is 14:00,
            // and 21:00 UTC is 17:00 local.
            long utcHour = (System.currentTimeMillis() / 3600000L) % 24;
            sZone = TimeZone.getTimeZone(utcHour >= 17 ? "GMT-04:00" : "GMT");
        }
        TimeZone.setDefault(sZone);
    }

    /** The packed prime-time airing of a channel in the stand-in's day. */
    public static JSONArray primeOf(int channelId) throws Exception {
        JSONArray day = channel(channelId).getJSONArray("day");
        for (int a = 0; a < day.length(); a++) {
            // The airing whose eighth field mentions "prime"; null if the channel has none.
            if (day.getJSONArray(a).getJSONArray(7).toString().contains("\"prime\"")) {
                return day.getJSONArray(a);
            }
        }
        return null;
    }

    private static JSONObject channel(int channelId) throws Exception {
        JSONArray channels = sData.data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getInt("id") == channelId) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    /** The packed airing the stand-in's schedule gives a channel at a time. */
    public static JSONArray airingAt(int channelId, long time) throws Exception {
        JSONArray day = channel(channelId).getJSONArray("day");
        // time is in seconds; 75600 gives minute 1260, 21:00 UTC.
        long minute = (time % 86400) / 60;
        // Field 0 is each airing's length in minutes: with lengths 360 and 120, minute 400 falls
        // in the second.
        for (int a = 0; a < day.length(); minute -= day.getJSONArray(a++).getInt(0)) {
            if (minute < day.getJSONArray(a).getInt(0)) {
                return day.getJSONArray(a);
            }
        }
        return null;
    }

    public static String titleAt(int channelId, long time) throws Exception {
        // Field 5 of the packed airing is its title.
        return airingAt(channelId, time).getString(5);
    }

    /** Launches the manifest's launcher activity and returns the activity the splash hands over to. */
    public static ActivityController<?> launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<?> splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup();
        // Three seconds for the splash to start the next activity.
        pass(Duration.ofSeconds(3));
        return next(splash.get());
    }

    /** Builds and starts the activity that the given one started last. */
    public static ActivityController<?> next(android.app.Activity from) throws Exception {
        // Running animations end first: building the activity runs the main thread until it idles.
        pass(Duration.ofSeconds(1));
        // Only the latest started activity is taken; null fails the test.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", started != null);
        return Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class), started).setup();
    }

    /** Runs the main thread's messages that are due, as many as a frame allows. */
    private static void runDue() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The cap of 1000 keeps messages that repost themselves from looping forever.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /** Lets time pass on the main thread frame by frame, as on a device. */
    public static void pass(Duration time) {
        // 16 ms steps, about one frame at 60 fps; a time that isn't a multiple rounds up, 20 ms
        // giving 32 ms.
        for (long elapsed = 0; elapsed < time.toMillis(); elapsed += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            runDue();
        }
    }

    /** Lets the main thread run until the condition holds (or 30 s pass). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline; each turn moves the device clock 16 ms and sleeps 10 ms so
        // background threads progress.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            runDue();
            if (condition.getAsBoolean()) {
                return true;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets animations run to their end, drawing frames as a screen would. */
    public static void animate(View root) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 20 ms: 1.2 s of animation time.
        for (int frame = 0; frame < 60; frame++) {
            root.draw(canvas);
            step(root);
            pass(Duration.ofMillis(20));
        }
    }

    /** Moves the views' own animations to the current frame time. */
    private static void step(View view) {
        if (view.getAnimation() != null) {
            // Asking for the transformation at the current time moves the animation there, ending
            // it once its time is over.
            view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                step(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The texts the user sees, in screen order, one a line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Invisible and gone subtrees are skipped entirely.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts give no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ when it doesn't exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Android ignores the quality for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
