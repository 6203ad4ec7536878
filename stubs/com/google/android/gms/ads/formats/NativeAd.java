/* Stand-in for the Google Mobile Ads SDK (not rebuilt here): it never fills an ad. */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
