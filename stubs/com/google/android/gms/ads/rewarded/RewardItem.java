/* Stand-in for the Google Mobile Ads SDK, which no package registry here serves: only the members this app calls. */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
