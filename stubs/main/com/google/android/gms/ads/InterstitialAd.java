// Stand-in for Google Mobile Ads (an ad service, not served here): loading makes the ad ready at
// once, with no network, and showing it uses it up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Displays nothing in this stub, unlike the real ad, which covers the screen.
     */
    public void show() {
        loaded = false;
    }
}
