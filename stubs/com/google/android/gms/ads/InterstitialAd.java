/*
 * Stand-in for Google Mobile Ads' InterstitialAd (an ad service: not rebuilt). There is no ad
 * network here, so every load reports a failure (no fill) to its listener and no ad is ever
 * loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Reports the failure at once on the caller's thread, where the real load answers later.
        if (listener != null) {
            listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    /** Never loaded, without an ad network. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
