/* Stand-in for the Facebook Audience Network SDK (not rebuilt here): it never fills an ad. */
package com.facebook.ads;

import android.content.Context;

/** Never loaded: isAdLoaded() is false and show() shows nothing. */
public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    /**
     * The listener is dropped, so no callback ever reaches it.
     */
    public void setAdListener(InterstitialAdListener listener) {
    }

    public void destroy() {
    }
}
