/*
 * Robolectric has no Google Play services, so both DynamiteLoader entry points must fail with zzp,
 * carrying the module loading error.
 */
package ads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.android.gms.ads.internal.util.client.zzp;
import com.google.android.gms.dynamite.DynamiteModule;
import com.google.common.base.Throwables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamiteLoaderTest {

    @Test
    public void withoutGooglePlayServicesBothCallsEndInZzpWithTheCause() {
        try {
            DynamiteLoader.getRemoteContext(RuntimeEnvironment.getApplication());
            // fail makes a normal return count as an error.
            fail();
        } catch (zzp e) {
            // getRemoteContext wraps the LoadingException directly as the cause.
            assertEquals(DynamiteModule.LoadingException.class, e.getCause().getClass());
        }
        try {
            DynamiteLoader.loadRemoteObject(RuntimeEnvironment.getApplication(), "x", binder -> binder);
            fail();
        } catch (zzp e) {
            // Here the LoadingException may be wrapped more deeply, so only the root cause is
            // checked.
            assertEquals(DynamiteModule.LoadingException.class, Throwables.getRootCause(e).getClass());
        }
    }
}
