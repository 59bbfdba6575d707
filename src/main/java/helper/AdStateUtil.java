/*
 * Reports whether an ad activity is on top of one of this app's own tasks. It compares each top
 * activity's class name with the ads SDK's activity name.
 */
package helper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

public abstract class AdStateUtil {

    /**
     * Full-screen ads run in the ads SDK's AdActivity, so one is on screen while that activity is
     * on top of one of the app's tasks.
     */
    public static boolean isAdShowing(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getAppTasks lists only the calling app's tasks. With none, the loop is skipped and the
        // answer is false.
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            ComponentName top = task.getTaskInfo().topActivity;
            if (top != null && top.getClassName().equals("com.google.android.gms.ads.AdActivity")) {
                return true;
            }
        }
        return false;
    }
}
