/*
 * Static check of whether the app's AdminReceiver component is a currently active device admin.
 */
package admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import nu.ixvolin.mylibrary.service.AdminReceiver;

public abstract class DeviceAdminUtil {

    /**
     * Whether AdminReceiver is an active device admin.
     */
    public static boolean usesDeviceAdmin(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without a policy manager the answer is false.
        return dpm != null && dpm.isAdminActive(new ComponentName(context, AdminReceiver.class));
    }
}
