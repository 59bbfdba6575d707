/*
 * Loads the ads dynamite module with DynamiteModule.PREFER_REMOTE and exposes either its Context
 * or an object that the given factory builds from the instantiated class named by str.
 */
package ads.util;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.zzp;
import com.google.android.gms.dynamite.DynamiteModule;

public abstract class DynamiteLoader {
    public static Context getRemoteContext(Context context) throws zzp {
        return loadDynamiteModule(context).getModuleContext();
    }

    public static Object loadRemoteObject(Context context, String str, RemoteObjectFactory factory) throws zzp {
        // Any exception from loading, instantiating or the factory is rethrown wrapped in zzp.
        try {
            return factory.create(loadDynamiteModule(context).instantiate(str));
        } catch (Exception e) {
            throw new zzp(e);
        }
    }

    private static DynamiteModule loadDynamiteModule(Context context) throws zzp {
        try {
            return DynamiteModule.load(context, DynamiteModule.PREFER_REMOTE, "com.google.android.gms.ads.dynamite");
        } catch (Exception e) {
            throw new zzp(e);
        }
    }
}
