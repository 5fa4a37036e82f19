/*
 * Application subclass whose onCreate only calls the superclass and adds no setup of its own.
 */
package com.calnodor.viewer.file.txt.format.ads;

import android.app.Application;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
