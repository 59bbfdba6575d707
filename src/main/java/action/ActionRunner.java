/*
 * Looks up the action code in two resource arrays, action_codes and action_globals, which are read
 * in parallel by index. The matching row decides what runs. Callers construct it with the service
 * and call start(), so the lookup and the launch happen off the calling thread.
 */
package action;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import nu.taltatia.bar.R;

/**
 * Performs one action code of the table in res/values/actions.xml on its own thread: a global
 * action of the service, or, for "open" codes, the activity of the extra intent URI.
 */
public class ActionRunner extends Thread {
    private final AccessibilityService service;
    private final int action;
    private final String extra;

    public ActionRunner(AccessibilityService service, int action) {
        this(service, action, null);
    }

    public ActionRunner(AccessibilityService service, int action, String extra) {
        this.service = service;
        this.action = action;
        this.extra = extra;
    }

    @Override
    public void run() {
        Resources res = service.getResources();
        int[] codes = res.getIntArray(R.array.action_codes);
        int[] globals = res.getIntArray(R.array.action_globals);
        // Only the first row whose code matches is used. A code that is not in the table does
        // nothing.
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != action) {
                continue;
            }
            // A global of zero does nothing. A negative global does nothing when no extra was
            // given, as with the two-argument constructor.
            if (globals[i] > 0) {
                service.performGlobalAction(globals[i]);
            } else if (globals[i] < 0 && extra != null) {
                try {
                    Intent intent = Intent.parseUri(extra, 0);
                    // A service is not an activity, so starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(intent);
                } catch (Exception e) {
                    Log.w("ActionRunner", "Cannot open " + extra, e);
                }
            }
            return;
        }
    }
}
