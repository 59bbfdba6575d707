/*
 * A single-method hook whose conversion may throw any exception.
 */
package ads.util;

import android.os.IBinder;

/**
 * Turns the binder instantiated from the ads module into the object the caller wants.
 */
public interface RemoteObjectFactory {
    Object create(IBinder binder) throws Exception;
}
