/* Stand-in for the Google Mobile Ads SDK, which no package registry here serves: only the members this app calls. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** What every stand-in ad shares: callbacks come on the main thread, as from the real SDK. */
public final class StandInAds {
    private StandInAds() {}

    public static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    /** A full-screen ad's life: shown, then (for a rewarded ad) the reward, then dismissed. */
    public static void show(FullScreenContentCallback callback, Runnable reward) {
        post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
            if (reward != null) reward.run();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
