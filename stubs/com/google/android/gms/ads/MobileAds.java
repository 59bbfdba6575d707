// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): it serves no ads.
// Every load reports "no fill" later on the main looper, as the SDK does offline; only a test's
// own call to setTestFill makes the loads that follow succeed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    static String fillHeadline;
    static String fillBody;

    /**
     * Does nothing in this stub; the SDK starts its initialization here.
     */
    public static void initialize(Context context) {
    }

    /** Stand-in only, for tests: loads after this get an ad with this text; null for no fill. */
    public static void setTestFill(String headline, String body) {
        fillHeadline = headline;
        fillBody = body;
    }

    /** Stand-in only: whether a load now is filled. */
    public static boolean isFilled() {
        return fillHeadline != null;
    }

    /** Stand-in only: the text of a filled ad. */
    public static String[] fill() {
        return new String[] {fillHeadline, fillBody};
    }

    /** Stand-in only: runs a load's result later on the main looper. */
    public static void later(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }

    /** Stand-in only: the error of a load that got no ad. */
    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }
}
