/* Stand-in for the AdMob mediation adapter, which no package registry here serves: a name for request extras only. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
