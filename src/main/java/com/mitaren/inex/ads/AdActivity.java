/*
 * Activity base that can request an interstitial ad and show it as soon as it loads, but only
 * while a network is active and the App singleton does not report ads disabled. onCreate only
 * builds a loading dialog; the ad request runs only when loadInterstitialAd is called.
 */
package com.mitaren.inex.ads;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mitaren.inex.R;
import com.mitaren.inex.app.App;

public class AdActivity extends AppCompatActivity {

    /**
     * Builds a progress dialog with the loading message that the back key cannot cancel.
     */
    private void showLoadingDialog() {
        ProgressDialog progressDlgLoadingOne;
        progressDlgLoadingOne = new ProgressDialog(this);
        progressDlgLoadingOne.setMessage(getString(R.string.msg_loading));
        progressDlgLoadingOne.setCancelable(false);
    }

    protected void loadInterstitialAd() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so an offline call
        // makes no ad request at all.
        if (info != null) {
            if (!App.getInstance().isAdMobDisabled()) {
                final InterstitialAd interstitialAd = new InterstitialAd(getApplicationContext());
                interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                // The listener shows the ad from onAdLoaded, so display follows the load with no
                // further call; the variable is final so the anonymous class can capture it.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        interstitialAd.show();
                    }
                });
                interstitialAd.loadAd(adRequestBuilder.build()); //load ad
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoadingDialog();
    }
}
