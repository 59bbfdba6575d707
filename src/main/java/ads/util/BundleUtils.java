/*
 * Deep equality test for two Bundles: both null counts as equal, and exactly one null does not.
 * Equal sizes plus every key of the first being present in the second means the key sets match.
 * Values are then compared key by key, recursing into nested Bundles and comparing arrays element
 * by element.
 */
package ads.util;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.Objects;

public abstract class BundleUtils {

    public static boolean areBundlesEqual(Bundle bundle1, Bundle bundle2) {
        if (bundle1 != null && bundle2 != null) {
            if (bundle1.size() != bundle2.size()) {
                return false;
            }
            for (String next : bundle1.keySet()) {
                if (!bundle2.containsKey(next)) {
                    return false;
                }
                Object value1 = bundle1.get(next);
                Object value2 = bundle2.get(next);
                if (value1 == null || value2 == null) {
                    // A missing value matches only a missing value
                    if (value1 != null || value2 != null) {
                        return false;
                    }
                } else if (value1 instanceof Bundle) {
                    if (!(value2 instanceof Bundle) || !areBundlesEqual((Bundle) value1, (Bundle) value2)) {
                        return false;
                    }
                } else if (value1.getClass().isArray()) {
                    // Elements are read through reflection, so primitive arrays are compared as
                    // boxed values: int[]{1, 2} equals int[]{1, 2}, but an int[] and a long[]
                    // holding the same numbers differ because an Integer never equals a Long.
                    int length = Array.getLength(value1);
                    if (!value2.getClass().isArray() || length != Array.getLength(value2)) {
                        return false;
                    }
                    for (int i = 0; i < length; i++) {
                        if (!Objects.equals(Array.get(value1, i), Array.get(value2, i))) {
                            return false;
                        }
                    }
                } else if (!value1.equals(value2)) {
                    return false;
                }
            }
            return true;
        }
        return bundle1 == null && bundle2 == null;
    }
}
