/*
 * Keeps at most one preloaded AdMob interstitial in static fields. load starts a request only when
 * YandexAdManager is initialized, no request is in flight and no ad is cached, and its callback
 * clears the flag and stores the ad. show takes the cached ad out, runs onComplete after the ad is
 * dismissed or fails to show, or at once when nothing can be shown, and then preloads the next ad.
 * isReady reports whether an ad is cached.
 */
package com.calnodor.viewer.file.txt.format.yandex;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.calnodor.viewer.file.txt.format.ads.AdManager;

public final class YandexInterstitialManager {

    private static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000002";
    private static final String TAG = "AdMobInterstitial";
    private static InterstitialAd interstitialAd;
    /**
     * True from the start of a request until its callback runs, which keeps repeated load calls
     * from sending duplicate requests.
     */
    private static boolean loading;

    private YandexInterstitialManager() {
    }

    public static void load(Activity activity) {
        if (activity == null || !YandexAdManager.isInitialized() || loading || interstitialAd != null) {
            return;
        }

        loading = true;
        InterstitialAd.load(
                activity,
                ADMOB_INTERSTITIAL_ID,
                AdManager.getAdRequest(activity),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        loading = false;
                        interstitialAd = ad;
                        YandexAdManager.logMediationSource("interstitial", ad.getResponseInfo());
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        loading = false;
                        // Nothing is cached after a failure, so the next load call may try again.
                        interstitialAd = null;
                        Log.w(TAG, "Load failed: " + loadAdError.getMessage());
                    }
                });
    }

    public static void show(Activity activity, Runnable onComplete) {
        InterstitialAd ad = interstitialAd;
        // Cleared before the checks so that an ad is never shown twice, and an ad taken for a
        // finishing activity is dropped as well.
        interstitialAd = null;
        if (ad == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            // The caller's continuation still runs without an ad, so the flow that asked for it
            // goes on.
            if (onComplete != null) {
                onComplete.run();
            }
            if (activity != null) {
                // Asks for a replacement, and load itself skips the request if one is in flight.
                load(activity);
            }
            return;
        }

        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                YandexAdManager.markFullscreenAdShown();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                if (onComplete != null) {
                    onComplete.run();
                }
                // Preloads the next ad only after this one has closed, because load refuses while
                // an ad is still cached.
                load(activity);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                if (onComplete != null) {
                    onComplete.run();
                }
                load(activity);
            }
        });
        ad.show(activity);
    }

    public static boolean isReady() {
        return interstitialAd != null;
    }
}
