/*
 * Keeps at most one AdMob banner in the app at a time, held in static fields and tied by a weak
 * reference to the activity that owns it. attachBanner checks the activity and container and hides
 * the container if YandexAdManager is not initialized. It then posts attachMeasuredBanner so the
 * container's width is known before a banner is created. Containers that were too narrow or whose
 * load failed are remembered and skipped from then on. destroy detaches and releases the current
 * banner, and destroy(Activity) does so only for the owning activity.
 */
package com.calnodor.viewer.file.txt.format.yandex;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.calnodor.viewer.file.txt.format.ads.AdManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class YandexBannerManager {

    private static final String ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000001";
    /**
     * Weak-keyed set, so a failed container stays blocked for as long as it exists, but the set
     * does not keep it alive once the layout lets it go.
     */
    private static final Set<FrameLayout> failedContainers =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static AdView bannerView;
    /**
     * Starts empty so that get() returns null and isBannerActiveFor is false before the first
     * attach.
     */
    private static WeakReference<Activity> bannerActivity = new WeakReference<>(null);

    private YandexBannerManager() {
    }

    public static void attachBanner(Activity activity, final FrameLayout container) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || container == null || failedContainers.contains(container)) {
            return;
        }
        if (!YandexAdManager.isInitialized()) {
            container.setVisibility(View.GONE);
            return;
        }
        // The same activity already owns a banner, so repeated calls keep it instead of reloading.
        if (isBannerActiveFor(activity)) {
            return;
        }

        // Releases another activity's banner before this container is shown.
        destroy();
        container.setVisibility(View.VISIBLE);
        // Deferred with post because getWidth returns 0 until the container has been laid out.
        container.post(() -> attachMeasuredBanner(activity, container));
    }

    private static void attachMeasuredBanner(Activity activity, FrameLayout container) {
        // Checked again because the activity may have closed, or another posted call may have
        // attached a banner, between post and run.
        if (activity.isFinishing() || activity.isDestroyed()
                || !container.isAttachedToWindow()
                || isBannerActiveFor(activity)) {
            return;
        }

        // A standard banner needs at least 320dp of free width
        float density = activity.getResources().getDisplayMetrics().density;
        int availableWidth = container.getWidth()
                - container.getPaddingLeft()
                - container.getPaddingRight();
        // Example: at density 2.75 the minimum is 880 px, and a 1080 px container with 16 px
        // padding on each side has 1048 px free, so it passes.
        int minWidth = Math.round(320 * density);
        if (availableWidth < minWidth) {
            failedContainers.add(container);
            container.setVisibility(View.GONE);
            return;
        }

        destroy();
        bannerView = new AdView(activity);
        bannerActivity = new WeakReference<>(activity);
        bannerView.setAdUnitId(ADMOB_BANNER_ID);
        bannerView.setAdSize(AdSize.BANNER);

        // Clears any leftover children so the new banner is the only view in the container.
        container.removeAllViews();
        container.addView(bannerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // Captured so that callbacks from a banner that has since been replaced or destroyed are
        // ignored.
        final AdView placement = bannerView;
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (bannerView == placement && !failedContainers.contains(container)) {
                    YandexAdManager.logMediationSource("banner", placement.getResponseInfo());
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                if (bannerView != placement) {
                    return;
                }
                Log.w("AdMobBanner", "Load failed: " + loadAdError.getMessage());
                // Marking the container makes every later attachBanner call for it return at once,
                // so a failed load is not retried there.
                failedContainers.add(container);
                destroy();
                container.setVisibility(View.GONE);
            }
        });

        AdManager.loadBanner(bannerView, activity);
    }

    public static void destroy() {
        if (bannerView != null) {
            if (bannerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            bannerView.destroy();
            bannerView = null;
        }
        // Cleared even when no banner exists, so isBannerActiveFor stays false afterwards.
        bannerActivity.clear();
    }

    public static void destroy(Activity activity) {
        // Compares references, and once the stored activity has been collected, get() returns
        // null, so only a null argument matches.
        if (bannerActivity.get() == activity) {
            destroy();
        }
    }

    public static boolean isBannerActiveFor(Activity activity) {
        return activity != null && bannerView != null && bannerActivity.get() == activity;
    }
}
