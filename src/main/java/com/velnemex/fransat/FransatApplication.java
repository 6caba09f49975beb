/*
 * Application subclass that starts Crashlytics through Fabric at launch and keeps the application
 * context and a session flag holder in static fields, so code without a Context can reach them
 * once onCreate has run.
 */
package com.velnemex.fransat;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.testflightapp.acra.annotation.ReportsCrashes;

import io.fabric.sdk.android.Fabric;

@ReportsCrashes(formKey = "")
public class FransatApplication extends Application {

    private static Context sContext;
    private static Session sSession = new Session();

    public static class Session {
        public boolean shouldStartTDF = true;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Until this line runs, getAppContext returns null.
        sContext = getApplicationContext();

    }

    public static Context getAppContext() {
        return sContext;
    }

    public static Session getSession() {return sSession;}

    /**
     * Replaces the whole Session, so shouldStartTDF goes back to true.
     */
    public static void startNewSession() { sSession = new Session(); }
}
