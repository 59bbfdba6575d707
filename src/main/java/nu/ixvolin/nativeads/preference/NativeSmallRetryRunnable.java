/*
 * Retries by calling loadAd on the callback's preference with the same unit id.
 */
package nu.ixvolin.nativeads.preference;

class NativeSmallRetryRunnable implements Runnable {
	final NativeSmallRetryCallback callback;

	NativeSmallRetryRunnable(NativeSmallRetryCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.preference.loadAd(callback.adUnitId);
	}
}
