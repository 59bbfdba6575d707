/*
 * Runs a scheduled retry by calling loadAd again with the unit id stored in its callback.
 */
package nu.ixvolin.nativeads.preference;

class NativeMediumRetryRunnable implements Runnable {
	final NativeMediumRetryCallback callback;

	NativeMediumRetryRunnable(NativeMediumRetryCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.preference.loadAd(callback.adUnitId);
	}
}
