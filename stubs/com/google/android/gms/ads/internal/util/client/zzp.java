// Stand-in for an exception class of the Google Mobile Ads SDK (an ad service, not rebuilt here):
// it only wraps the cause of a failure to load the ads module.
package com.google.android.gms.ads.internal.util.client;

public final class zzp extends Exception {
    public zzp(Throwable cause) {
        super(cause);
    }
}
