/*
 * Builds the bar's two notifications on one shared low-importance channel. The first is an ongoing
 * status notice whose tap sends an on or off intent to NavigationBarService. The second is a
 * dismissible prompt whose tap opens the overlay permission screen. Each build first makes sure
 * the channel exists on Android O and later.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import nu.taltatia.bar.R;
import nu.taltatia.bar.service.NavigationBarService;

public class NotificationFactory {
    /**
     * Every notification here uses this one channel id.
     */
    private static final String CHANNEL_ID = "bar";

    /**
     * Shows whether the bar is on. A tap asks the service to switch it the other way.
     */
    public Notification buildStatusNotification(Context context, boolean on) {
        // The action is the opposite of the current state, so while the bar is on, a tap sends the
        // OFF action.
        Intent toggle = new Intent(on ? "nu.taltatia.one.OFF" : "nu.taltatia.one.ON")
                .setClass(context, NavigationBarService.class);
        // Request code 0 keeps this apart from the overlay prompt's code 1. The on and off intents
        // differ in action, so each is its own PendingIntent. FLAG_IMMUTABLE is required from
        // Android 12.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder(context)
                .setContentText(context.getString(on ? R.string.notification_on : R.string.notification_off))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Asks for the overlay permission. A tap opens its settings screen for this app.
     */
    public Notification buildOverlayNotification(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder(context)
                .setContentText(context.getString(R.string.notification_overlay))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    private NotificationCompat.Builder builder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating a channel that already exists keeps the user's settings for it, which is
            // why this can run on every build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_home)
                .setContentTitle(context.getString(R.string.app_name));
    }
}
