package com.aldevo.appcontrol;

import android.app.Application;

/**
 * The application; keeps its instance for the helpers that need a Context.
 */
public class ZuoDunCarApp extends Application {
    private static ZuoDunCarApp instance;

    public static ZuoDunCarApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
