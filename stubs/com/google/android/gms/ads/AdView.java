/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView: a plain empty view that the grid layout
 * holds. No ad is ever loaded into it. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the SDK loads a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
