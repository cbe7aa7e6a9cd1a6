package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers that are given none.
 */
public class App extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null until onCreate runs; helpers called earlier get null from getContext.
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
