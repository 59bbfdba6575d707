package ads;

import nu.taltatia.bar.R;

public abstract class Layouts {
    public static final int nativeMediumPreference = R.layout.preference_native_medium;
    public static final int nativeSmallPreference = R.layout.preference_native_small;
}
