package com.calnodor.viewer.file.txt.format.yandex;

import android.app.Application;

/**
 * Starts the ad manager, so banners, full-screen ads and the rewarded PDF export can load.
 */
public class YandexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        YandexAdManager.initialize(this);
    }
}
