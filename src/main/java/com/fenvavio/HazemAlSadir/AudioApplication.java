/*
 * Android creates the Application before any other component of the process, and onCreate keeps
 * its context in a static field for the whole process.
 */
package com.fenvavio.HazemAlSadir;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the parts that are given none: NetworkUtils and the
 * AudioCacheMap directory.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        // Null until onCreate has run.
        return context;
    }
}
