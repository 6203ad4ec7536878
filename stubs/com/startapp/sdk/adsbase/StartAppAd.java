/* Stand-in for the StartApp SDK (not rebuilt here): it never shows an ad. */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {
    /**
     * Shows no ad here, unlike StartApp's SDK.
     */
    public static void showAd(Context context) {
    }
}
