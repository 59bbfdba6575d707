/*
 * Reuses the once-a-second check and its two-minute limit, with overlay permission as the
 * condition.
 */
package nu.taltatia.bar.service;

import android.provider.Settings;

/**
 * Watches the same way until the app may draw over other apps.
 */
public class CheckOverAppService extends CheckPermissionService {

    @Override
    protected boolean isGranted() {
        return Settings.canDrawOverlays(this);
    }
}
