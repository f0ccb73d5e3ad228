/*
 * Starts a SmartBeat session with an API key when the application is created, before any activity,
 * then enables its LogCat option and logs a debug line.
 */
package jp.co.norlelix.android.bootloader;

import android.app.Application;
import android.util.Log;

import com.smrtbeat.SmartBeat;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        SmartBeat.initAndStartSession(this, "YOUR_SMARTBEAT_API_KEY");
        SmartBeat.enableLogCat();
        Log.d("MyApplication", "SmartBeat Init()");

    }
}
