// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): it serves no ads.
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd extends FullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        // No fetch here either: a posted task gives an ad only after a test fill.
        MobileAds.later(new Runnable() {
            @Override
            public void run() {
                if (MobileAds.isFilled()) {
                    loadCallback.onAdLoaded(new InterstitialAd());
                } else {
                    loadCallback.onAdFailedToLoad(MobileAds.noFill());
                }
            }
        });
    }
}
