/*
 * Answers whether the app may post notifications by combining the runtime permission check with
 * the user's app-level notification switch.
 */
package permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public abstract class NotificationAccess {

    /**
     * Notifications are on for the app and, from Android 13, POST_NOTIFICATIONS is granted.
     */
    public static boolean isAllowed(Context context) {
        // Below Android 13 there is no runtime permission to check, so only the notification
        // switch decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
