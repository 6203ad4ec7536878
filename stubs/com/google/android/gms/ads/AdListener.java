/* Stand-in for the Google Mobile Ads SDK (not rebuilt here): it never fills an ad. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
