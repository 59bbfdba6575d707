/*
 * Reads the secure setting that lists enabled accessibility services and reports whether the
 * NavigationBarService component of the given package appears in it.
 */
package util;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import nu.taltatia.bar.service.NavigationBarService;

public abstract class DeviceAdminUtil {

    /**
     * Whether the NavigationBarService of packageName is among the enabled accessibility services.
     */
    public static boolean isEnabled(Context context, String packageName) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting can be absent; that counts as not enabled.
        if (enabled == null) {
            return false;
        }
        ComponentName service = new ComponentName(packageName, NavigationBarService.class.getName());
        // Entries are colon-separated flattened package/class names. An entry that cannot be
        // unflattened gives null, and null never equals the service.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String name : splitter) {
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }
}
