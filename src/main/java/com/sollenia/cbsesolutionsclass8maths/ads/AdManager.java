/*
 * Holds one interstitial in a static field shared across activities. loadAd replaces it with a
 * fresh ad and starts loading it, and getAd hands it out only once it reports loaded.
 */
package com.sollenia.cbsesolutionsclass8maths.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Keeps one interstitial ad, loaded by OpenPdf and shown when the list comes back.
 */
public class AdManager {

    private static InterstitialAd interstitialAd;

    public static void loadAd(Context context) {
        // Each call drops any earlier ad, whether or not it was loaded or shown.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** The loaded interstitial, or null when none is ready. */
    public static InterstitialAd getAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            return interstitialAd;
        }
        return null;
    }
}
