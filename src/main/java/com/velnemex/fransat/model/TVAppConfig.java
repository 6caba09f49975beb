/*
 * Process-wide feature flags, built once by getInstance from a JSON document downloaded from the
 * remote config endpoint and then read through plain getters. Every flag starts from its field
 * default, and getInstance overwrites only the entries whose JSON section parses, section by
 * section, so a partial document gives a mix of remote and default values. A static one-permit
 * semaphore makes callers take turns, and the download runs synchronously on whichever thread
 * first calls getInstance.
 */
package com.velnemex.fransat.model;

import android.os.StrictMode;
import android.util.Log;

import com.velnemex.fransat.FransatApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class TVAppConfig {

    private static TVAppConfig sInstance;
    /**
     * With a single permit, concurrent first calls to getInstance wait in turn instead of both
     * building the instance.
     */
    private static Semaphore sSemaphore=new Semaphore(1);

    /**
     * Each default below stands whenever the remote document lacks the matching section.
     */
    private boolean hasLiveVideoStreamsEnabled = true;
    private boolean hasSearchEnabled = true;
    private boolean shouldSortSearchResultsByTime = true;
    private boolean shouldReportDetailedNetworkTiming = true;
    private boolean isSamsungRemoteActive = true;
    private boolean isLGRemoteActive = true;
    /**
     * getInstance never assigns this flag or the Numericable, Orange and Canalsat flags, so they
     * keep their initial false.
     */
    private boolean isFreeRemoteActive = false;
    private boolean isNumericableRemoteActive = false;
    private boolean isOrangeRemoteActive = false;    
    private boolean isCanalsatRemoteActive = false;
    private boolean isAstonRemoteActive = true;
    private boolean isSpideoActive = false;
    private boolean isCastActive = true;
    private boolean isReRunsActive = true;
    private boolean isLayarActive = false;
    private boolean isTDFFingerprintActive = false;
    /**
     * Stays empty here; getTwitterVIPs hands out this list itself rather than a copy.
     */
    private ArrayList<String> twitterVIPs = new ArrayList<String>();

    /**
     * Protected, so instances normally come from getInstance, which is also what fills the flags.
     */
    protected TVAppConfig() {

    }

    public static TVAppConfig getInstance() {

        try {
            // A thread waiting here also waits for the whole first download to finish.
            sSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (null == sInstance) {
            // Assigned before loading, so if anything below throws, the default-valued instance is
            // still cached and later calls return it without downloading again.
            sInstance = new TVAppConfig();

            // Lifts StrictMode checks for the calling thread so the synchronous network call below
            // is not rejected on the main thread; the permissive policy stays on that thread
            // afterwards.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build());

            String path;
            try {
                String versionName = FransatApplication.getAppContext().getPackageManager()
                        .getPackageInfo(FransatApplication.getAppContext().getPackageName(), 0).versionName;

                // With versionName 1.2.1 this gives API_BASE followed by /config/android?v=1.2.1.
                path = TVHttpClient.API_BASE + "/config/android?v=" + versionName;

                Log.e("zap :", "fransat remote config path " + path);

                // Blocking download; a result that is not a JSONObject fails the cast and lands in
                // the outer catch.
                JSONObject json = (JSONObject) TVHttpClient
                        .getInstance().download(path);

                // A null result leaves every flag at its default.
                if (json != null) {

                    // Each section sits in its own try, so one missing or malformed section does
                    // not stop the others from being read.
                    try {
                        JSONObject searchJson = json.getJSONObject("search");
                        // getBoolean throws when enabled is absent or not a boolean, which also
                        // skips sortResultsByTime and keeps both defaults.
                        sInstance.hasSearchEnabled = searchJson
                                .getBoolean("enabled");

                        // optBoolean yields false when the key is missing, so a search section
                        // without sortResultsByTime turns sorting off despite the true default.
                        sInstance.shouldSortSearchResultsByTime = searchJson
                                .optBoolean("sortResultsByTime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject channelsJson = json
                                .getJSONObject("live-channels");
                        sInstance.hasLiveVideoStreamsEnabled = channelsJson
                                .getBoolean("enabled");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject remoteJson = json
                                .getJSONObject("remote-controls");
                        try {
                            JSONObject lgJson = remoteJson
                                    .getJSONObject("lg");

                            sInstance.isLGRemoteActive = lgJson
                                    .getBoolean("enabled");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject samsungJson = remoteJson
                                    .getJSONObject("samsung");

                            // Unlike LG above, a samsung object with no enabled key sets this flag
                            // to false instead of keeping the default true.
                            sInstance.isSamsungRemoteActive = samsungJson
                                    .optBoolean("enabled");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Aston remote is always assumed available.
                        sInstance.isAstonRemoteActive = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject programJson = json
                                .getJSONObject("program");

                        try {
                            JSONObject spideoJson = programJson
                                    .getJSONObject("spideo");

                            // Spideo needs an explicit boolean, whereas the cast and reruns
                            // entries below become false when their enabled key is absent.
                            sInstance.isSpideoActive = spideoJson
                                    .getBoolean("enabled");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject castJson = programJson
                                    .getJSONObject("cast");

                            sInstance.isCastActive = castJson
                                    .optBoolean("enabled");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject reRunsJson = programJson
                                    .getJSONObject("reruns");

                            sInstance.isReRunsActive = reRunsJson
                                    .optBoolean("enabled");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject analyticsJson = json
                                .getJSONObject("analytics");

                        // A missing key keeps the true default, since getBoolean throws before the
                        // assignment.
                        sInstance.shouldReportDetailedNetworkTiming = analyticsJson
                                .getBoolean("detailedNetworkTimings");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject analyticsJson = json
                                .getJSONObject("layar");

                        sInstance.isLayarActive = analyticsJson
                                .optBoolean("enabled");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject fingerprintJson = json
                                .getJSONObject("fingerprint");

                        try {
                            JSONObject tdfJson = fingerprintJson
                                    .getJSONObject("tdf");

                            // Both the fingerprint and tdf objects must exist; otherwise the flag
                            // keeps its false default.
                            sInstance.isTDFFingerprintActive = tdfJson
                                    .optBoolean("enabled");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {

                        json.getJSONObject("news");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }catch(Exception e){
                // Catches failures before or during the download, such as a null app context when
                // getInstance is called before the Application's onCreate, leaving all flags at
                // their defaults.
                e.printStackTrace();
            }
        }
        
        // Released after both the first build and later lookups.
        sSemaphore.release(); 

        return sInstance;
    }

    /**
     * Getters return the values fixed during the first getInstance call; nothing updates them
     * afterwards.
     */
    public boolean hasLiveVideoStreamsEnabled() {
        return hasLiveVideoStreamsEnabled;
    }

    public boolean hasSearchEnabled() {
        return hasSearchEnabled;
    }

    public boolean shouldSortSearchResultsByTime() {
        return shouldSortSearchResultsByTime;
    }

    public boolean shouldReportDetailedNetworkTiming() {
        return shouldReportDetailedNetworkTiming;
    }

    public boolean isFreeRemoteActive() {
        return isFreeRemoteActive;
    }

    public boolean isSamsungRemoteActive() {
        return isSamsungRemoteActive;
    }

    public boolean isLGRemoteActive() {
        return isLGRemoteActive;
    }

    public boolean isNumericableRemoteActive() {
        return isNumericableRemoteActive;
    }
    
    public boolean isOrangeRemoteActive() {
        return isOrangeRemoteActive;
    }

    public boolean isSpideoActive() {
        return isSpideoActive;
    }

    public boolean isCastActive() {
        return isCastActive;
    }

    public boolean isReRunsActive() {
        return isReRunsActive;
    }

    public boolean isLayarActive() { return isLayarActive; }

    public boolean isTDFFingerprintActive() { return isTDFFingerprintActive; }

    public List<String> getTwitterVIPs() { return twitterVIPs; }
    
    public boolean isCanalsatRemoteActive() {
        return isCanalsatRemoteActive;
    }

    /**
     * Always true: the default is true and getInstance only ever sets it to true.
     */
    public boolean isAstonRemoteActive() {
        return isAstonRemoteActive;
    }

}
