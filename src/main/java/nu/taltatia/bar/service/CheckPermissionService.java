/*
 * Runs a self-rescheduling check on the main thread. onStartCommand resets the count and schedules
 * the first check a second later; each failed check schedules the next, and success or running out
 * stops the service. Subclasses change only isGranted.
 */
package nu.taltatia.bar.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import nu.taltatia.bar.activity.WelcomeActivity;

import util.DeviceAdminUtil;

/**
 * Watches, once a second, until the user has enabled the accessibility service, then brings the
 * setup screen back and stops. It gives up after two minutes.
 */
public class CheckPermissionService extends Service {
    /**
     * 120 checks one second apart, about two minutes.
     */
    private static final int CHECKS = 120;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int checksLeft;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (isGranted()) {
                Intent intent = new Intent(CheckPermissionService.this, WelcomeActivity.class);
                // NEW_TASK is required when starting from a service. CLEAR_TOP reuses an existing
                // WelcomeActivity by removing whatever sits above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                stopSelf();
            } else if (--checksLeft > 0) {
                handler.postDelayed(this, 1000);
            } else {
                stopSelf();
            }
        }
    };

    protected boolean isGranted() {
        return DeviceAdminUtil.isEnabled(this, getPackageName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checksLeft = CHECKS;
        // A second start removes the pending check so that only one chain runs.
        handler.removeCallbacks(check);
        handler.postDelayed(check, 1000);
        // The service is not restarted if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ensures no check runs after the service is gone.
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
