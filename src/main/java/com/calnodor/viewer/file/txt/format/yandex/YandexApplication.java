package com.calnodor.viewer.file.txt.format.yandex;

import android.app.Application;

/**
 * Adds nothing beyond the base Application startup.
 */
public class YandexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
