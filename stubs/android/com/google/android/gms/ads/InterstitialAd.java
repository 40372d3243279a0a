/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads): there is no ad network,
 * so an interstitial shows nothing.
 */
package com.google.android.gms.ads;

public final class InterstitialAd {

    public void show() {
    }
}
