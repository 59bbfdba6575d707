/*
 * Checks BundleUtils.areBundlesEqual case by case: nulls, key sets, plain values, nested bundles
 * and arrays. A helper builds one-key bundles and picks the put method from the value's runtime
 * type.
 */
package ads.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleUtilsTest {

    private static Bundle bundle(String key, Object value) {
        Bundle b = new Bundle();
        // A null value matches none of the instanceof checks and goes through putString, so the
        // key is present with a null value.
        if (value instanceof Bundle) b.putBundle(key, (Bundle) value);
        else if (value instanceof int[]) b.putIntArray(key, (int[]) value);
        else if (value instanceof String[]) b.putStringArray(key, (String[]) value);
        else b.putString(key, (String) value);
        return b;
    }

    @Test
    public void nullsAreEqualOnlyToNull() {
        assertTrue(BundleUtils.areBundlesEqual(null, null));
        // An empty bundle still differs from null.
        assertFalse(BundleUtils.areBundlesEqual(new Bundle(), null));
        assertTrue(BundleUtils.areBundlesEqual(bundle("k", null), bundle("k", null)));
        assertFalse(BundleUtils.areBundlesEqual(bundle("k", null), bundle("k", "v")));
    }

    @Test
    public void keysAndPlainValuesMustMatch() {
        assertTrue(BundleUtils.areBundlesEqual(bundle("k", "v"), bundle("k", "v")));
        assertFalse(BundleUtils.areBundlesEqual(bundle("k", "v"), bundle("j", "v")));
        assertFalse(BundleUtils.areBundlesEqual(bundle("k", "v"), bundle("k", "w")));
        Bundle two = bundle("k", "v");
        two.putString("j", "v");
        // An extra key on one side makes the bundles unequal even when the shared key matches.
        assertFalse(BundleUtils.areBundlesEqual(bundle("k", "v"), two));
    }

    @Test
    public void nestedBundlesAndArraysAreComparedElementByElement() {
        // Equality recurses into inner bundles and compares int arrays element by element, not by
        // reference. Arrays of different lengths differ.
        assertTrue(BundleUtils.areBundlesEqual(bundle("b", bundle("k", new int[] {1, 2})), bundle("b", bundle("k", new int[] {1, 2}))));
        assertFalse(BundleUtils.areBundlesEqual(bundle("b", bundle("k", new int[] {1, 2})), bundle("b", bundle("k", new int[] {1, 3}))));
        assertFalse(BundleUtils.areBundlesEqual(bundle("k", new int[] {1}), bundle("k", new int[] {1, 2})));
        // Null elements at the same index of String arrays compare equal.
        assertTrue(BundleUtils.areBundlesEqual(bundle("k", new String[] {"a", null}), bundle("k", new String[] {"a", null})));
        // The value's type matters: an array holding a string differs from that string, and a
        // bundle differs from a string.
        assertFalse(BundleUtils.areBundlesEqual(bundle("k", new String[] {"a"}), bundle("k", "a")));
        assertFalse(BundleUtils.areBundlesEqual(bundle("b", new Bundle()), bundle("b", "x")));
    }
}
