/*
 * Compile-time constants: a test-mode flag that is switched off, and ad unit identifiers for the
 * app-open, banner, interstitial and rewarded formats.
 */
package com.calnodor.viewer.file.txt.format.yandex;

public final class YandexConfig {

    public static final boolean TEST_MODE = false;

    public static final String APP_OPEN_ID = "R-M-00000000-1";
    public static final String BANNER_ID = "R-M-00000000-2";
    public static final String INTERSTITIAL_ID = "R-M-00000000-3";
    public static final String REWARDED_ID = "R-M-00000000-4";

    private YandexConfig() {
    }
}
