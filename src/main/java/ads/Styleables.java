package ads;

import nu.taltatia.bar.R;

/**
 * Both styleables hold adUnitId and loadAd, so loadAd has the same index in each.
 */
public abstract class Styleables {
    public static final int[] NativeMediumPreference = R.styleable.NativeMediumPreference;
    public static final int NativeMediumPreference_adUnitId = R.styleable.NativeMediumPreference_adUnitId;
    public static final int[] NativeSmallPreference = R.styleable.NativeSmallPreference;
    public static final int NativeSmallPreference_adUnitId = R.styleable.NativeSmallPreference_adUnitId;
    public static final int loadAd = R.styleable.NativeMediumPreference_loadAd;
}
