/* Stand-in for the Facebook Audience Network SDK (not rebuilt here): it never fills an ad. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/** loadAd starts nothing, so no listener is called and no asset is ever read. */
public class NativeAd implements Ad {
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
    }

    public void loadAd() {
    }

    public void unregisterView() {
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    /**
     * Nothing is wired here; the SDK's version makes the given views clickable and tracks
     * impressions.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView adIconView, List<View> clickableViews) {
    }
}
