// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): it serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Ignored in this stub; the SDK stores the unit id.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        setMinimumHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
    }

    /** With a test fill the banner shows its headline; otherwise it stays empty. */
    public void loadAd(AdRequest request) {
        // No request here: a test fill shows its headline as text.
        MobileAds.later(new Runnable() {
            @Override
            public void run() {
                if (MobileAds.isFilled()) {
                    TextView text = new TextView(getContext());
                    text.setText(MobileAds.fill()[0]);
                    removeAllViews();
                    addView(text);
                }
            }
        });
    }
}
