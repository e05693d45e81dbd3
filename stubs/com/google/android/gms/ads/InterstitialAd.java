// Stand-in for Google Mobile Ads (no ad service can be reached here): every request "loads" at
// once and showing the interstitial only logs it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "Ad requested for " + adUnitId + ", test devices " + request.testDevices);
        adListener.onAdLoaded();
    }

    public void show() {
        Log.i("InterstitialAd", "Interstitial shown: " + adUnitId);
    }
}
