/*
 * Lets the user pick a gesture's action from a dialog built from the action table, then a second
 * dialog of launcher activities for app-opening codes. The chosen code and extra are offered to
 * the change listener and kept only if it accepts. setActionValue and setActionExtra both refresh
 * the summary.
 */
package nu.ixvolin.mylibrary.action_select;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.util.List;

import nu.taltatia.bar.R;

/**
 * A gesture's action, from the table in res/values/actions.xml. Its summary names the action, or
 * the app that the "open" actions (17 and 24) start. A choice goes to the change listener as the
 * code in a string, with the app's launch intent URI as the extra.
 */
public class CustomListPreference extends Preference {
    /**
     * Starts at code 1 until a value is set.
     */
    private int actionValue = 1;
    private String actionExtra;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActionValue(int value) {
        actionValue = value;
        updateSummary();
    }

    public String getActionExtra() {
        return actionExtra;
    }

    public void setActionExtra(String extra) {
        actionExtra = extra;
        updateSummary();
    }

    private static boolean opensApp(int code) {
        return code == 17 || code == 24;
    }

    private void updateSummary() {
        // Example: code 17 with an extra naming a launcher activity shows that app's label instead
        // of the action's name.
        if (opensApp(actionValue) && actionExtra != null) {
            try {
                PackageManager pm = getContext().getPackageManager();
                setSummary(pm.getActivityInfo(Intent.parseUri(actionExtra, 0).getComponent(), 0).loadLabel(pm));
                return;
            } catch (Exception e) {
                // An app that is gone is shown by the action's name.
            }
        }
        String[] names = getContext().getResources().getStringArray(R.array.action_names);
        int[] codes = getContext().getResources().getIntArray(R.array.action_codes);
        // The names and codes arrays are matched by position, so they must list the same rows in
        // the same order. A code not in the table leaves the summary unchanged.
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == actionValue) {
                setSummary(names[i]);
            }
        }
    }

    @Override
    protected void onClick() {
        final int[] codes = getContext().getResources().getIntArray(R.array.action_codes);
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(R.array.action_names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the names list, and that list lines up with codes by
                        // position.
                        if (opensApp(codes[which])) {
                            chooseApp(codes[which]);
                        } else {
                            choose(codes[which], null);
                        }
                    }
                })
                .show();
    }

    private void chooseApp(final int code) {
        final PackageManager pm = getContext().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists every launcher activity, so an app with two launcher entries appears twice.
        final List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResolveInfo app = apps.get(which);
                        // An explicit launch intent for the chosen activity; toUri(0) stores it as
                        // a string that Intent.parseUri can turn back into an intent.
                        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                                .setClassName(app.activityInfo.packageName, app.activityInfo.name);
                        choose(code, intent.toUri(0));
                    }
                })
                .show();
    }

    private void choose(int code, String extra) {
        // Kept so that a refused change can be undone.
        String previousExtra = actionExtra;
        // The listener reads the extra while it handles the change.
        actionExtra = extra;
        // The code goes out as a string, for example "17". On acceptance, setActionValue refreshes
        // the summary with the new extra.
        if (callChangeListener(String.valueOf(code))) {
            setActionValue(code);
        } else {
            // When refused, the value is left as it was and the old extra is restored.
            actionExtra = previousExtra;
        }
    }
}
