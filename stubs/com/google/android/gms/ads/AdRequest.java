/* Stand-in for the Google Mobile Ads SDK (not rebuilt here): it never fills an ad. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
