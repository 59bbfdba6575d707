// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): it serves no ads.
package com.google.android.gms.ads;

public class AdError {
    /**
     * Drops its arguments here, unlike the SDK, whose error keeps them for getCode and getMessage.
     */
    public AdError(int code, String message, String domain) {
    }
}
