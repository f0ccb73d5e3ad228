/*
 * Stand-in for the SmartBeat crash-report SDK, which no registry serves. It sends nothing: it
 * keeps the started session and, once enableLogCat is called, logs it.
 */
package com.smrtbeat;

import android.app.Application;
import android.util.Log;

public final class SmartBeat {
    private static final String TAG = "SmartBeat";
    private static String sSession;
    private static boolean sLogCat;

    private SmartBeat() {
    }

    public static void initAndStartSession(Application application, String apiKey) {
        sSession = application.getPackageName();
        logSession();
    }

    public static void enableLogCat() {
        sLogCat = true;
        logSession();
    }

    private static void logSession() {
        if (sLogCat && sSession != null) {
            Log.i(TAG, "session started: " + sSession);
        }
    }
}
