// Plain stand-in for the unavailable AdMob library: the listener InterstitialAd reports a load to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
