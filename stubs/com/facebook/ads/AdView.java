/* Stand-in for the Facebook Audience Network SDK (not rebuilt here): it never fills an ad. */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A plain, empty view: loadAd starts nothing and calls no listener. */
public class AdView extends FrameLayout implements Ad {
    /**
     * Placement and size are ignored, where the SDK's AdView uses them to request its ad.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void destroy() {
    }
}
