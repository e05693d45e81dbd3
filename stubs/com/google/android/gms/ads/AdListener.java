// Stand-in for Google Mobile Ads (no ad service can be reached here): the listener the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
