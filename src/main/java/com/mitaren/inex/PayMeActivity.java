/*
 * Extends AdActivity and requests an interstitial ad once AdActivity's own onCreate has run.
 */
package com.mitaren.inex;

import android.os.Bundle;

import com.mitaren.inex.ads.AdActivity;

public class PayMeActivity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadInterstitialAd();
    }
}
