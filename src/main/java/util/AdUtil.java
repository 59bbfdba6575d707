/*
 * Static ad helpers: an adaptive banner sized to the window width, interstitial loading, and a
 * throttle check stored in SharedPreferences. Both ad paths build their request with
 * AdRequests.create. The throttle reads, and may rewrite, the shared "last_millis" timestamp.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Calendar;

import ads.AdRequests;

public abstract class AdUtil {

    /**
     * Puts a banner as wide as the window into layout and loads it.
     */
    public static void showBanner(FrameLayout layout, String adUnitId, WindowManager windowManager) {
        Context context = layout.getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        // The adaptive size takes a width in dp, so pixels are divided by density. For example,
        // 1080 px at density 2.75 gives 392.7, which the cast truncates to 392.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (metrics.widthPixels / metrics.density)));
        // Clearing first stops a repeated call from stacking banners in the same layout.
        layout.removeAllViews();
        layout.addView(adView);
        adView.loadAd(AdRequests.create());
    }

    /**
     * The loaded ad or the load error reaches callback; nothing is shown here.
     */
    public static void loadInterstitial(Context context, String adUnitId, InterstitialAdLoadCallback callback) {
        InterstitialAd.load(context, adUnitId, AdRequests.create(), callback);
    }

    /**
     * Whether "last_millis" lies at least millis back. With record set, an elapsed interval also
     * starts a new one now; callers that store "last_millis" themselves pass false. Time is read
     * as the callers write it, from Calendar.
     */
    public static boolean isIntervalElapsed(SharedPreferences preferences, boolean record, long millis) {
        long now = Calendar.getInstance().getTimeInMillis();
        // A missing timestamp reads as 0, so the first check passes. With the last time at 1000
        // and now at 4000, millis 3000 passes and 3001 does not.
        boolean elapsed = now - preferences.getLong("last_millis", 0) >= millis;
        if (elapsed && record) {
            // apply writes asynchronously. A failed check leaves the old start time in place.
            preferences.edit().putLong("last_millis", now).apply();
        }
        return elapsed;
    }
}
