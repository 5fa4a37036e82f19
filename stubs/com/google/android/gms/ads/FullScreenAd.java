/* Stand-in for the Google Mobile Ads SDK, which no package registry here serves: only the members this app calls. */
package com.google.android.gms.ads;

/** The part that the stand-in app-open, interstitial and rewarded ads share. */
public abstract class FullScreenAd {
    protected FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    /** Every load delivers an ad, on the main thread. */
    protected static <T> void deliver(AdLoadCallback<T> callback, T ad) {
        StandInAds.post(() -> callback.onAdLoaded(ad));
    }
}
