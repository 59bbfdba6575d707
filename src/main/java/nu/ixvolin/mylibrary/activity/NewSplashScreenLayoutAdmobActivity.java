/*
 * Shows a splash layout while an app-open ad loads, then shows the ad if one loads. It forwards to
 * the next screen once the ad is dismissed, fails to show or fails to load. All three paths call
 * forward, whose flag makes the next screen start at most once. The layout id, ad unit and next
 * intent URI all arrive as extras.
 */
package nu.ixvolin.mylibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import ads.AdRequests;

/**
 * Shows EXTRA_LAYOUT_ID while an app-open ad of EXTRA_AD_UNIT_ID loads, shows the ad if one came,
 * then starts EXTRA_NEXT_INTENT_URI and finishes.
 */
public class NewSplashScreenLayoutAdmobActivity extends AppCompatActivity {
    public static final String EXTRA_LAYOUT_ID = "layout_id";
    public static final String EXTRA_NEXT_INTENT_URI = "next_intent_uri";
    public static final String EXTRA_AD_UNIT_ID = "ad_unit_id";

    /**
     * Set by the first forward call; later calls return at once.
     */
    private boolean forwarded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra(EXTRA_LAYOUT_ID, 0));
        // The activity is passed as the context, and the load result arrives in the callback
        // below.
        AppOpenAd.load(this, getIntent().getStringExtra(EXTRA_AD_UNIT_ID), AdRequests.create(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        forward();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        forward();
                    }
                });
                // The ad is shown over this activity; forward runs only when it closes or cannot
                // show.
                ad.show(NewSplashScreenLayoutAdmobActivity.this);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                forward();
            }
        });
    }

    private void forward() {
        if (forwarded) {
            return;
        }
        forwarded = true;
        // The next screen comes as a URI string that parseUri turns back into an intent. A bad URI
        // or missing target is only logged, and the splash still finishes.
        try {
            startActivity(Intent.parseUri(getIntent().getStringExtra(EXTRA_NEXT_INTENT_URI), 0));
        } catch (Exception e) {
            Log.w("Splash", "Cannot start the next screen", e);
        }
        finish();
    }
}
