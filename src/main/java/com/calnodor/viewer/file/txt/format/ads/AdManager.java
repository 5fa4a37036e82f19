/*
 * Runs Google Mobile Ads for the app. It handles one-time SDK setup, consent-aware ad requests,
 * banners, an interstitial shown on demand, and an app-open ad shown when the app enters the
 * foreground. All ads and flags are static, so every caller shares one cached interstitial and one
 * cached app-open ad. Each load is guarded by its loading flag, and each show clears the cached ad
 * and preloads a replacement. basicInit must run first: it starts the SDK, preloads both ads, and
 * registers an instance whose lifecycle callbacks count started activities to detect foreground
 * entries.
 */
package com.calnodor.viewer.file.txt.format.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class AdManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AdManager";
    private static final String APP_OPEN_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. Once the first-launch ad has been dismissed, the app must
     * stay in the background longer than this before a return shows another app-open ad.
     */
    private static final long APP_OPEN_COOLDOWN = 30 * 60 * 1000; // 30 min

    private static AppOpenAd appOpenAd;
    private static InterstitialAd mInterstitialAd;

    /**
     * Other code can set this to suppress app-open ads; it is checked at show time, not at load
     * time.
     */
    public static boolean blockAppOpen = false;

    private static boolean isShowingAd = false;
    /**
     * Set only when a first-launch app-open ad is dismissed. Until then, every foreground entry
     * tries to show one.
     */
    private static boolean isFirstLaunchShown = false;

    private static boolean isInterstitialShowing = false;
    private static boolean isInterstitialLoading = false;
    private static boolean isAppOpenLoading = false;

    private static boolean isInitialized = false;

    /**
     * When the last app-open show started; 0 lets the first show pass the 60 s throttle.
     */
    private static long lastAppOpenTime = 0;
    /**
     * When the started-activity count last reached zero; 0 means the app has not yet gone to the
     * background.
     */
    private static long lastBackgroundTime = 0;

    private static Activity currentActivity;
    /**
     * Activities started but not yet stopped; 0 means no activity is visible.
     */
    private static int startedActivitiesCount = 0;

    /**
     * Delayed show attempts and retries are posted to the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void basicInit(Application application) {
        // Prevents a second SDK initialization and a duplicate registration of lifecycle
        // callbacks.
        if (isInitialized) return;
        isInitialized = true;

        // Both preloads wait for the SDK's initialization-complete callback.
        MobileAds.initialize(application, status -> {
            preloadAppOpenAd(application);
            loadInter(application);
        });

        application.registerActivityLifecycleCallbacks(new AdManager());
    }

    public static AdRequest getAdRequest(Context context) {
        Bundle extras = new Bundle();
        try {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
            // Without ad consent, the "npa" = "1" extra asks AdMob for non-personalized ads.
            if (!consentInformation.canRequestAds()) {
                extras.putString("npa", "1");
                Log.d(TAG, "Requesting non-personalized ads");
            }
        } catch (Exception e) {
            // A failed consent lookup still yields a request, sent with empty extras.
            Log.e(TAG, "Consent check failed", e);
        }

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    public static void loadBanner(AdView adView, Context context) {
        if (adView != null) {
            adView.loadAd(getAdRequest(context));
        }
    }

    public static void loadInter(Context context) {
        // At most one interstitial is cached or loading, so extra calls do nothing.
        if (mInterstitialAd != null || isInterstitialLoading) return;

        isInterstitialLoading = true;
        InterstitialAd.load(context, INTERSTITIAL_AD_UNIT_ID, getAdRequest(context),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        isInterstitialLoading = false;
                        mInterstitialAd = interstitialAd;
                        Log.d(TAG, "Interstitial loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        isInterstitialLoading = false;
                        mInterstitialAd = null;
                        Log.e(TAG, "Interstitial failed: " + error.getMessage());
                    }
                });
    }

    /**
     * onClose runs immediately when nothing can be shown. Otherwise it runs from the dismiss or
     * show-failure callback, so callers can put their continuation there either way.
     */
    public static void showInter(Activity activity, Runnable onClose) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            onClose.run();
            return;
        }

        if (mInterstitialAd == null || isInterstitialShowing) {
            onClose.run();
            return;
        }

        // Set before show so that a re-entrant call falls through to onClose without a second
        // show.
        isInterstitialShowing = true;

        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                isInterstitialShowing = false;
                mInterstitialAd = null;
                // The ad is cleared first because loadInter returns early while mInterstitialAd is
                // non-null.
                loadInter(activity);
                onClose.run();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                isInterstitialShowing = false;
                mInterstitialAd = null;
                loadInter(activity);
                onClose.run();
            }
        });

        mInterstitialAd.show(activity);
    }

    private static void preloadAppOpenAd(Context context) {
        if (appOpenAd != null || isAppOpenLoading) return;

        isAppOpenLoading = true;
        AppOpenAd.load(context, APP_OPEN_AD_UNIT_ID, getAdRequest(context),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        isAppOpenLoading = false;
                        appOpenAd = ad;
                        Log.d(TAG, "AppOpen loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        isAppOpenLoading = false;
                        appOpenAd = null;
                        Log.e(TAG, "AppOpen failed: " + error.getMessage());
                    }
                });
    }

    /**
     * Shows the app-open ad if allowed, and re-posts itself every 700 ms, up to retryCount times,
     * while a load is in flight. From onActivityStarted with 3 retries, the last attempt comes
     * about 400 + 3 * 700 = 2,500 ms after the activity started.
     */
    private void showAppOpenAdWithRetry(Activity activity, boolean firstLaunch, int retryCount) {

        // Starts a load before the guards below, so a replacement is requested even when this
        // attempt is skipped.
        if (activity != null && appOpenAd == null) {
            preloadAppOpenAd(activity.getApplicationContext());
        }

        if (activity == null) return;
        if (blockAppOpen) return;
        if (isShowingAd) return;
        // The app went back to the background during the delay, so nothing is shown.
        if (startedActivitiesCount == 0) return;

        long now = System.currentTimeMillis();

        // Enforces at least 60,000 ms between the starts of app-open shows.
        if (now - lastAppOpenTime < 60000) {
            Log.d(TAG, "Throttled AppOpen");
            return;
        }

        if (appOpenAd != null) {
            showAppOpenAd(activity, firstLaunch);
            return;
        }

        // Out of retries: the attempt is dropped, and an ad loaded later stays cached for the next
        // foreground entry.
        if (retryCount <= 0) return;

        handler.postDelayed(() ->
                showAppOpenAdWithRetry(activity, firstLaunch, retryCount - 1), 700);
    }

    private void showAppOpenAd(Activity activity, boolean firstLaunch) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (appOpenAd == null || isShowingAd) return;

        isShowingAd = true;
        // Stamped when the show begins, so the throttle counts from show start, not dismissal.
        lastAppOpenTime = System.currentTimeMillis();

        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                isShowingAd = false;
                // Only a dismissal marks the first-launch ad as shown; a failed show leaves the
                // next foreground entry eligible again.
                if (firstLaunch) isFirstLaunchShown = true;
                // Cleared before preloading because preloadAppOpenAd returns early while an ad is
                // cached.
                appOpenAd = null;
                preloadAppOpenAd(activity.getApplicationContext());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                isShowingAd = false;
                appOpenAd = null;
                preloadAppOpenAd(activity.getApplicationContext());
            }
        });

        appOpenAd.show(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedActivitiesCount++;
        currentActivity = activity;

        // A change from 0 to 1 is a foreground entry, whether a cold start or a return. Moving
        // between activities keeps the count above 0 and skips this.
        if (startedActivitiesCount == 1) {
            long now = System.currentTimeMillis();
            long last = lastBackgroundTime;

            // For example, after 31 minutes in the background, now - last is more than 30 minutes,
            // so the ad shows. When last is 0, only the first-launch condition can apply.
            boolean shouldShow = !isFirstLaunchShown ||
                    (last > 0 && now - last > APP_OPEN_COOLDOWN);

            if (shouldShow) {
                // After 400 ms, the ad targets whichever activity is current then, which may not
                // be the one that started.
                handler.postDelayed(() -> {
                    if (currentActivity != null) {
                        showAppOpenAdWithRetry(currentActivity, !isFirstLaunchShown, 3);
                    }
                }, 400);
            }
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedActivitiesCount--;
        // The count is clamped so it never goes negative, and entering the background records the
        // time the cooldown measures from.
        if (startedActivitiesCount <= 0) {
            startedActivitiesCount = 0;
            lastBackgroundTime = System.currentTimeMillis();
        }
    }

    /**
     * Refreshes consent information, then shows the consent form only if one is required. Errors
     * are only logged. The updated state affects later getAdRequest calls through canRequestAds.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        ConsentInformation consentInformation =
                UserMessagingPlatform.getConsentInformation(activity);

        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                        (FormError error) -> {
                            if (error != null) {
                                Log.e(TAG, "Consent form error: " + error.getMessage());
                            }
                        }),
                (FormError error) -> Log.e(TAG, "Consent update error: " + error.getMessage()));
    }

    @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}
    @Override public void onActivityResumed(@NonNull Activity activity) { currentActivity = activity; }
    @Override public void onActivityPaused(@NonNull Activity activity) {}
    @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
    @Override public void onActivityDestroyed(@NonNull Activity activity) {
        // Cleared only when the tracked activity itself is destroyed, so a newer current activity
        // is kept.
        if (currentActivity == activity) currentActivity = null;
    }

    /**
     * True when showInter would display an ad, given a live activity.
     */
    public static boolean isInterAvailable() {
        return mInterstitialAd != null && !isInterstitialShowing;
    }
}
