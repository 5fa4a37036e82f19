/*
 * Manages app-open ads with the Google Mobile Ads SDK and gates interstitials, handing
 * interstitial loading and showing, and banners, to separate manager classes. initialize must run
 * once at app start. It creates the singleton, starts the SDK, preloads an app-open ad once the
 * SDK is ready, and registers the singleton for activity lifecycle callbacks so currentActivity
 * follows the foreground screen. The splash calls showOnColdStart, which polls for up to three
 * seconds for the preloaded ad. Static state is shared across calls: lastFullscreenAdTime enforces
 * a five-minute cooldown checked before interstitials, and completedContentSessions makes
 * finishReadingSession offer an interstitial on every fifth session.
 */
package com.calnodor.viewer.file.txt.format.yandex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.calnodor.viewer.file.txt.format.Premission.splash;
import com.calnodor.viewer.file.txt.format.RtfReader.rtf_screen;
import com.calnodor.viewer.file.txt.format.TxtReader.TxtReader;
import com.calnodor.viewer.file.txt.format.ads.AdManager;
import com.calnodor.viewer.file.txt.format.docReader.doc_Viewer;
import com.calnodor.viewer.file.txt.format.otherFormats.FileHandler;

public class YandexAdManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AdMobManager";

    private static final String ADMOB_APP_OPEN_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static final long MIN_BACKGROUND_TIME_FOR_APP_OPEN = 1800000L;

    /**
     * 14400000 ms is four hours; an older loaded ad counts as unavailable.
     */
    private static final long APP_OPEN_EXPIRY = 14400000L;
    /**
     * When false, canShowFullscreenAd returns false and finishReadingSession neither loads nor
     * shows interstitials.
     */
    private static final boolean AUTOMATIC_FULLSCREEN_ADS_ENABLED = true;
    private static final int COMPLETED_SESSIONS_PER_INTERSTITIAL = 5;
    /**
     * Set once by initialize; getInstance returns null before that.
     */
    private static YandexAdManager instance;
    private static boolean initialized = false;

    private AppOpenAd appOpenAd;
    /**
     * Static, while appOpenAd is per instance; it blocks a second load while one is in flight.
     */
    private static boolean appOpenLoading = false;
    private long appOpenLoadTime = 0;
    /**
     * Limits showOnColdStart to one real attempt per instance.
     */
    private boolean coldStartAttempted = false;
    private static boolean firstHomeAppOpenRequested = false;
    private static boolean showingAd = false;
    private static boolean firstLaunchShown = false;
    private static boolean hasReachedHome = false;
    /**
     * Started minus stopped activities; reaching zero means nothing is visible and stamps
     * lastBackgroundTime.
     */
    private static int startedActivitiesCount = 0;
    private static long lastBackgroundTime = 0L;
    private static long suppressAppOpenUntil = 0L;
    private static boolean suppressNextForegroundAppOpen = false;
    private static long suppressNextForegroundExpiry = 0L;
    private final Handler handler =
            new Handler(Looper.getMainLooper());

    private Activity currentActivity;
    /**
     * 300000 ms is five minutes between full-screen ads.
     */
    private static final long FULLSCREEN_AD_COOLDOWN = 300000L;
    private static long lastFullscreenAdTime = 0L;
    /**
     * In memory only: zero at each process start and reset after an interstitial is shown from
     * finishReadingSession.
     */
    private static int completedContentSessions = 0;

    private YandexAdManager() {
    }

    public static void initialize(Application app) {
        // Later calls return at once, so the SDK starts and callbacks register only once.
        if (initialized) return;
        initialized = true;
        instance = new YandexAdManager();

        // Preloading waits for the SDK's init callback.
        MobileAds.initialize(app, initializationStatus -> {
            instance.preloadAppOpenAd(app);
            YandexInterstitialManager.load(instance.currentActivity);
        });

        app.registerActivityLifecycleCallbacks(instance);
    }

    private boolean isAppOpenAvailable() {
        // E.g. loaded at time T, the ad is available at T plus 3h59m and unavailable from T plus
        // 4h.
        return appOpenAd != null
                && System.currentTimeMillis() - appOpenLoadTime < APP_OPEN_EXPIRY;
    }

    private void preloadAppOpenAd(Context context) {
        // Returns early when a usable ad exists or a load is running, so repeated calls never
        // stack requests.
        if (context == null || isAppOpenAvailable() || appOpenLoading) {
            return;
        }

        appOpenLoading = true;
        AppOpenAd.load(
                context,
                ADMOB_APP_OPEN_ID,
                AdManager.getAdRequest(context),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenLoading = false;
                        appOpenAd = ad;
                        // Starts the four-hour validity window.
                        appOpenLoadTime = System.currentTimeMillis();
                        logMediationSource("app-open", ad.getResponseInfo());
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        appOpenLoading = false;
                        // Clearing the loading flag lets a later preload retry.
                        appOpenAd = null;
                        Log.w(TAG, "App-open load failed: " + loadAdError.getMessage());
                    }
                });
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedActivitiesCount++;
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedActivitiesCount--;
        // Clamped to zero; the time is recorded only when the last visible activity stops.
        if (startedActivitiesCount <= 0) {
            startedActivitiesCount = 0;
            lastBackgroundTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Cleared only when the paused activity is the tracked one, so a newer activity already
        // recorded is kept.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Destruction can come after the next activity resumed, so only a matching reference is
        // cleared.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * Shows an app-open ad on the splash screen if one becomes available within
     * three seconds; otherwise skips it. onAdFinished runs in every case.
     */
    public void showOnColdStart(Activity startingActivity, Runnable onAdFinished) {
        // Skips when already attempted, when home was reached, when the caller is not the splash
        // activity, or when another activity is tracked. A second call therefore runs onAdFinished
        // immediately.
        if (coldStartAttempted || hasReachedHome || startingActivity == null
                || !(startingActivity instanceof splash)
                || (currentActivity != null && currentActivity != startingActivity)
                || startingActivity.isFinishing() || startingActivity.isDestroyed()) {
            if (onAdFinished != null) onAdFinished.run();
            return;
        }

        // Claims the splash as current so the poller's identity check holds until another activity
        // starts or the splash pauses.
        currentActivity = startingActivity;
        coldStartAttempted = true;
        preloadAppOpenAd(startingActivity.getApplicationContext());

        // elapsedRealtime is not affected by wall-clock changes; the deadline sits three seconds
        // after the call.
        long loadDeadline = SystemClock.elapsedRealtime() + 3000L;
        Runnable waitForPreloadedAd = new Runnable() {
            @Override
            public void run() {
                // A pause of the splash nulls currentActivity, so this check also ends polling
                // when the splash leaves the foreground.
                if (hasReachedHome || currentActivity != startingActivity
                        || startingActivity.isFinishing() || startingActivity.isDestroyed()) {
                    Log.i(TAG, "Startup app-open skipped: splash no longer active");
                    if (onAdFinished != null) onAdFinished.run();
                    return;
                }
                if (isAppOpenAvailable()) {
                    Log.i(TAG, "Showing startup app-open");
                    showAppOpenAd(startingActivity, true, onAdFinished);
                    return;
                }
                if (SystemClock.elapsedRealtime() >= loadDeadline) {
                    Log.i(TAG, "Startup app-open skipped: loading deadline reached");
                    if (onAdFinished != null) onAdFinished.run();
                    return;
                }
                // Rechecks every 150 ms; e.g. an ad that loads at 1.0 s is shown on the next tick,
                // about 1.05 s.
                handler.postDelayed(this, 150L);
            }
        };
        handler.post(waitForPreloadedAd);
    }

    private void showAppOpenAd(Activity activity,
                               boolean isFirstLaunch, Runnable onAdFinished) {
        // Refuses a missing or stale ad, a second concurrent ad, reader screens and activities
        // with an active banner, and still runs onAdFinished.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || !isAppOpenAvailable()
                || showingAd || isBannerScreen(activity) || YandexBannerManager.isBannerActiveFor(activity)) {
            if (onAdFinished != null) onAdFinished.run();
            return;
        }

        showingAd = true;
        AppOpenAd ad = appOpenAd;
        // The field is emptied before showing so the same ad cannot show twice, and a later
        // preload can fetch a new one.
        appOpenAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Starts the five-minute cooldown that canShowFullscreenAd checks.
                markFullscreenAdShown();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                showingAd = false;
                // Set only after a successful show is dismissed, not on a show failure.
                if (isFirstLaunch) firstLaunchShown = true;
                if (onAdFinished != null) onAdFinished.run();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                showingAd = false;
                if (onAdFinished != null) onAdFinished.run();
            }
        });
        ad.show(activity);
    }

    /**
     * Starts the target without an ad and runs onDone afterwards; an unusable current activity
     * skips both.
     */
    public static void openWithInterstitial(Activity current, Intent intent, Runnable onDone) {
        if (current == null || current.isFinishing() || current.isDestroyed()) {
            return;
        }

        current.startActivity(intent);
        if (onDone != null) onDone.run();
    }

    public static void showInterstitial(Activity activity, Runnable onAdFinished) {
        // An unusable activity returns without running onAdFinished.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (!canShowFullscreenAd()) {
            if (onAdFinished != null) onAdFinished.run();
            return;
        }

        if (YandexInterstitialManager.isReady()) {
            YandexInterstitialManager.show(activity, onAdFinished);
        } else {
            // When nothing is ready, a load is requested for later and the caller continues
            // without waiting.
            YandexInterstitialManager.load(activity);
            if (onAdFinished != null) onAdFinished.run();
        }
    }

    public static void loadInterstitial(Activity activity) {
        if (activity == null) return;
        YandexInterstitialManager.load(activity);
    }

    // ===================== BANNERS =====================
    public static void attachBanner(Activity activity, FrameLayout bannerContainer) {
        YandexBannerManager.attachBanner(activity, bannerContainer);
    }

    public static void destroyBanner() {
        YandexBannerManager.destroy();
    }

    public static void destroyBanner(Activity activity) {
        YandexBannerManager.destroy(activity);
    }

    public static YandexAdManager getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Suppresses app-open ads for two minutes while a rewarded ad is in progress. */
    static void suppressAppOpenForRewardedAd() {
        suppressAppOpenUntil = System.currentTimeMillis() + 120000L;
    }

    /** Keeps app-open ads suppressed for five seconds after a rewarded ad is dismissed. */
    static void keepAppOpenSuppressedAfterRewardedDismissal() {
        suppressAppOpenUntil = System.currentTimeMillis() + 5000L;
    }

    /** Suppresses the next foreground app-open ad, for up to one hour. */
    static void suppressNextAppOpenAfterPdfAction() {
        suppressNextForegroundAppOpen = true;
        suppressNextForegroundExpiry = System.currentTimeMillis() + 60L * 60L * 1000L;
    }

    private static boolean canShowFullscreenAd() {
        // lastFullscreenAdTime starts at 0, so the first check passes; 240000 ms after an ad it
        // fails, and from 300000 ms it passes.
        return AUTOMATIC_FULLSCREEN_ADS_ENABLED
                && System.currentTimeMillis() - lastFullscreenAdTime >= FULLSCREEN_AD_COOLDOWN;
    }

    static void markFullscreenAdShown() {
        lastFullscreenAdTime = System.currentTimeMillis();
    }

    private static boolean isBannerScreen(Activity activity) {
        // Screens that host banners; app-open ads are never shown over them.
        return activity instanceof TxtReader
                || activity instanceof rtf_screen
                || activity instanceof doc_Viewer
                || activity instanceof FileHandler;
    }

    /** Counts completed reading sessions and shows an interstitial on every fifth when one is ready. */
    public static void finishReadingSession(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // Two counters rise together: this in-memory one drives ads, and the one saved in
        // "rate_prefs" survives restarts.
        completedContentSessions++;
        SharedPreferences prefs = activity.getSharedPreferences("rate_prefs", Context.MODE_PRIVATE);
        int completed = prefs.getInt("completed_reading_sessions", 0);
        prefs.edit().putInt("completed_reading_sessions", completed + 1).apply();

        Runnable finishActivity = () -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) activity.finish();
        };
        // Sessions one to four finish directly. If the fifth finds no ready ad or an active
        // cooldown, the counter stays at five or more, so the next session tries again.
        if (!AUTOMATIC_FULLSCREEN_ADS_ENABLED
                || completedContentSessions < COMPLETED_SESSIONS_PER_INTERSTITIAL
                || !canShowFullscreenAd()
                || !YandexInterstitialManager.isReady()) {
            if (AUTOMATIC_FULLSCREEN_ADS_ENABLED) {
                YandexInterstitialManager.load(activity);
            }
            finishActivity.run();
            return;
        }

        // Reset before showing so the next interstitial needs five more sessions; finishActivity
        // runs as the ad's completion callback.
        completedContentSessions = 0;
        YandexInterstitialManager.show(activity, finishActivity);
    }

    static void logMediationSource(String format, ResponseInfo responseInfo) {
        // A null ResponseInfo is logged as "unknown".
        String source = responseInfo == null
                ? "unknown"
                : responseInfo.getMediationAdapterClassName();
        Log.i(TAG, format + " loaded from mediation adapter: " + source);
    }

    public boolean isLoading() {
        return appOpenLoading;
    }

    public boolean isShowing() {
        return showingAd;
    }

    public void onHomeReached(Activity activity) {
        // Once set, showOnColdStart and its poller skip the startup ad.
        hasReachedHome = true;
        firstHomeAppOpenRequested = true;
    }
}
