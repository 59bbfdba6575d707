/*
 * Turns a failed native ad load for a NativeMediumPreference into a delayed retry, timed by the
 * preference's retryDelay field.
 */
package nu.ixvolin.nativeads.preference;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class NativeMediumRetryCallback extends AdListener {
	final NativeMediumPreference preference;
	final String adUnitId;

	NativeMediumRetryCallback(NativeMediumPreference preference, String adUnitId) {
		this.preference = preference;
		this.adUnitId = adUnitId;
	}

	// On a failed load, retry later and wait a minute longer each time
	@Override
	public void onAdFailedToLoad(LoadAdError loadAdError) {
		super.onAdFailedToLoad(loadAdError);
		// The no-argument Handler posts to the Looper of the thread that reports the failure.
		Handler handler = new Handler();
		final Runnable r = new NativeMediumRetryRunnable(this);
		handler.postDelayed(r, preference.retryDelay);
		preference.retryDelay += 60000;
	}
}
