// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): it serves no ads.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
