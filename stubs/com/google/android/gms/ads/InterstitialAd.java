/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd: ad services are not rebuilt here and
 * nothing serves an ad, so isLoaded() stays false and show() is never reached by the app.
 * Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false; the SDK's becomes true after loading.
        return false;
    }

    public void show() {
    }
}
