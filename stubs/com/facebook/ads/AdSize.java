/* Stand-in for the Facebook Audience Network SDK (not rebuilt here): it never fills an ad. */
package com.facebook.ads;

public class AdSize {
    /**
     * Holds no dimensions, unlike the SDK's banner size.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
