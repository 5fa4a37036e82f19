/*
 * Puts an action behind a rewarded AdMob ad. requestReward first requires a validated internet
 * connection, then a cached ad. Without an ad it starts a load and shows a "no ad" dialog; with
 * one it asks for confirmation, and the positive button calls show. show takes the cached ad,
 * brackets it with YandexAdManager's app-open suppression calls and runs the reward only if the
 * earned-reward listener fired. Every dismissal or failure preloads the next ad. Loading keeps one
 * request in flight at a time, guarded by the loading flag.
 */
package com.calnodor.viewer.file.txt.format.yandex;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.calnodor.viewer.file.txt.format.R;
import com.calnodor.viewer.file.txt.format.ads.AdManager;

public final class YandexRewardedManager {

    private static final String REWARDED_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000003";

    private static RewardedAd rewardedAd;
    private static boolean loading;

    private YandexRewardedManager() {}

    public static void load(Activity activity) {
        if (activity == null || !YandexAdManager.isInitialized() || loading || rewardedAd != null) return;
        loading = true;
        RewardedAd.load(activity, REWARDED_AD_UNIT_ID, AdManager.getAdRequest(activity),
                new RewardedAdLoadCallback() {
                    @Override public void onAdLoaded(@NonNull RewardedAd ad) {
                        loading = false; rewardedAd = ad;
                        YandexAdManager.logMediationSource("rewarded", ad.getResponseInfo());
                    }
                    @Override public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        // A failure is not logged, and clearing the fields lets the next load call
                        // retry.
                        loading = false; rewardedAd = null;
                    }
                });
    }

    public static void requestReward(Activity activity, int actionTitleRes, Runnable reward) {
        // A null reward or a closing activity ends the call with no dialog and no load.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || reward == null) return;
        // Connectivity is checked before the cache, so an offline user sees the connection dialog
        // even when an ad is ready.
        if (!hasInternet(activity)) { showNoInternetDialog(activity); return; }
        // The load runs while the dialog is open, and its "try again" button asks for a load
        // again.
        if (rewardedAd == null) { load(activity); showNoAdDialog(activity); return; }
        new MaterialAlertDialogBuilder(activity)
                .setIcon(R.drawable.ic_pdf_dialog)
                .setTitle(R.string.pdf_export_title)
                .setMessage(activity.getString(R.string.pdf_reward_message, activity.getString(actionTitleRes)))
                .setNegativeButton(R.string.not_now, null)
                .setPositiveButton(R.string.watch_ad, (dialog, which) -> show(activity, reward))
                .show();
    }

    private static void show(Activity activity, Runnable reward) {
        // The ad is taken out before the null check, so it is shown at most once.
        RewardedAd ad = rewardedAd; rewardedAd = null;
        // Covers an ad already taken between the dialog and the click, for example when two
        // confirmation dialogs were both accepted.
        if (ad == null) { load(activity); showNoAdDialog(activity); return; }
        // A one-element array because the lambda and the anonymous class can only capture
        // effectively final locals; the reward listener sets it and dismissal reads it.
        final boolean[] rewarded = {false};
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdShowedFullScreenContent() {
                YandexAdManager.markFullscreenAdShown();
            }
            @Override public void onAdDismissedFullScreenContent() {
                YandexAdManager.keepAppOpenSuppressedAfterRewardedDismissal();
                // The reward runs only if it was earned and the activity is still alive; otherwise
                // a toast says the ad was not completed.
                if (rewarded[0] && !activity.isFinishing() && !activity.isDestroyed()) reward.run();
                else if (!activity.isFinishing() && !activity.isDestroyed())
                    Toast.makeText(activity, R.string.pdf_reward_not_completed, Toast.LENGTH_LONG).show();
                load(activity);
            }
            @Override public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                // The same follow-up call as on dismissal, so the suppression started before show
                // is matched on both exit paths.
                YandexAdManager.keepAppOpenSuppressedAfterRewardedDismissal();
                if (!activity.isFinishing() && !activity.isDestroyed()) showNoAdDialog(activity);
                load(activity);
            }
        });
        // Called before show, so it precedes the ad taking the screen.
        YandexAdManager.suppressAppOpenForRewardedAd();
        ad.show(activity, rewardItem -> rewarded[0] = true);
    }

    public static void prepareForExternalPdfAction() {
        YandexAdManager.suppressNextAppOpenAfterPdfAction();
    }

    /**
     * Returns false when there is no connectivity service, no active network or no capabilities.
     */
    private static boolean hasInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        // Both flags are required, so a network that reports INTERNET but has not been validated,
        // such as one behind a captive portal, counts as offline.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private static void showNoInternetDialog(Activity activity) {
        new MaterialAlertDialogBuilder(activity).setIcon(R.drawable.ic_pdf_dialog)
                .setTitle(R.string.no_internet_title)
                .setMessage(R.string.no_internet_pdf_message)
                .setNegativeButton(R.string.not_now, null)
                .setPositiveButton(R.string.try_again, (d, w) ->
                        Toast.makeText(activity, R.string.connect_and_try_again, Toast.LENGTH_LONG).show())
                .show();
    }

    private static void showNoAdDialog(Activity activity) {
        new MaterialAlertDialogBuilder(activity).setIcon(R.drawable.ic_pdf_dialog)
                .setTitle(R.string.no_ad_title)
                .setMessage(R.string.no_ad_pdf_message)
                .setNegativeButton(R.string.not_now, null)
                .setPositiveButton(R.string.try_again, (d, w) -> {
                    // The retry is ignored by load if a request is already in flight or an ad is
                    // cached.
                    load(activity);
                    Toast.makeText(activity, R.string.loading_rewarded_ad, Toast.LENGTH_LONG).show();
                })
                .show();
    }
}
