// Plain stand-in for the unavailable AdMob library: there is nothing to set up, so initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * AdMob starts its SDK here.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
