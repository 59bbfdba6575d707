/*
 * Preference screen that binds six gesture action lists to int settings in the private "app"
 * SharedPreferences. onCreatePreferences opens prefs and, for each list, reads the value stored
 * under a key ending in "2". It falls back to the same key without the "2", remapped by
 * mapLegacyValue, and then to a per-gesture default. For stored values 17 or 24 it also restores
 * an extra string. Every change goes through one listener that maps the preference key to its
 * storage key, saves the value and extra, and schedules an accessibility announcement.
 */
package app.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.preference.Preference;

import nu.ixvolin.mylibrary.action_select.CustomListPreference;
import nu.taltatia.bar.R;

import prefs.BasePreferenceFragment;

public class GestureSettingsFragment extends BasePreferenceFragment {
    private SharedPreferences prefs;
        /**
         * Index order matches keys, savedKeys and defaultValues in onCreatePreferences and the positions in
         * buildSavedIntentUri: 0 swipe left, 1 long click, 2 swipe up, 3 swipe down, 4 swipe
         * right, 5 short click.
         */
        CustomListPreference[] actionPreferences = new CustomListPreference[6];

    private final Preference.OnPreferenceChangeListener onPreferenceChangedListener = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must be the decimal text of an int; any other text makes parseInt throw
        // NumberFormatException.
        int id = Integer.parseInt(newValue.toString());
        String description = null;

        // Only a CustomListPreference can supply an extra string; for any other preference the
        // description stays null and only the int is saved.
        if (preference instanceof CustomListPreference) {
            description = ((CustomListPreference) preference).getActionExtra();
        }

        String sv = "";
        switch (preference.getKey()) {
            case "pref_swipe_left":
                sv = "swipeLeftValue2";
                break;
            case "pref_long_click":
                sv = "longClickValue2";
                break;
            case "pref_swipe_up":
                sv = "swipeUpValue2";
                break;
            case "pref_swipe_down":
                sv = "swipeDownValue2";
                break;
            case "pref_swipe_right":
                sv = "swipeRightValue2";
                break;
            case "pref_short_click":
                sv = "shortClickValue2";
                break;
            // An unknown key returns false, so the change is rejected and nothing is saved.
            default:
                return false;
        }

        saveSetting(sv, id, description);
        return true;
    }
};

    // Converts values stored under the old keys to the current numbering
    private int mapLegacyValue(int value) {
        // Values 2 to 21 are remapped: 5 to 21 drop by 3 (e.g. 12 becomes 9), while 4, 3 and 2
        // become -1, -2 and -3; any other value passes through unchanged.
        switch (value) {
            case 21: return 18;
            case 20: return 17;
            case 19: return 16;
            case 18: return 15;
            case 17: return 14;
            case 16: return 13;
            case 15: return 12;
            case 14: return 11;
            case 13: return 10;
            case 12: return 9;
            case 11: return 8;
            case 10: return 7;
            case 9: return 6;
            case 8: return 5;
            case 7: return 4;
            case 6: return 3;
            case 5: return 2;
            case 4: return -1;
            case 3: return -2;
            case 2: return -3;
        }
        return value;
    }

    private int readSavedValue(String key, int fallback) {
        // A value under the current key wins even when a legacy value also exists.
        if (prefs.contains(key)) return prefs.getInt(key, fallback);

        // Drops the trailing character, e.g. "swipeLeftValue2" becomes the legacy key
        // "swipeLeftValue"; a value found there is remapped before use.
        String legacyKey = key.substring(0, key.length() - 1);
        if (prefs.contains(legacyKey)) return mapLegacyValue(prefs.getInt(legacyKey, 1));
        return fallback;
    }

    private String buildSavedIntentUri(int position, SharedPreferences sharedPreferences) {
        // Positions follow the actionPreferences index order; 0 and any position outside 1 to 5
        // use the swipe-left key.
        String key = "swipeLeftValueap";
        if (position == 1) key = "longClickValueap";
        else if (position == 2) key = "swipeUpValueap";
        else if (position == 3) key = "swipeDownValueap";
        else if (position == 4) key = "swipeRightValueap";
        else if (position == 5) key = "shortClickValueap";

        String packageName = sharedPreferences.getString(key, null);
        String className = sharedPreferences.getString(key + "cl", null);
        // Both the package under the key and the class under the key plus "cl" are needed;
        // otherwise null is returned and the list gets a null extra.
        if (packageName == null || className == null) return null;

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        return intent.toUri(0);

    }

    private void announceSetting(String key, int value, String description) {
        // Gives text such as "swipeUpValue2,5,null" when there is no description, since null
        // concatenates as "null".
        final String initialContent = key + "," + value + "," + description;
        // Runs 400 ms later on the current thread's Looper; if the fragment has no view by then,
        // nothing is announced.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        View view = getView();
                        if (view != null) {
                            view.setContentDescription(initialContent);
                            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        }
                    }
                },
                400);
    }

    private void saveSetting(String key, int value, String description) {
        announceSetting(key, value, description);

        // Without a description only the int is written, so any earlier "sp" string for this key
        // is left in place.
        if (description != null) {
            prefs.edit().putInt(key, value).putString(key + "sp", description).apply();
        } else {
            prefs.edit().putInt(key, value).apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_gestures);

        // Without a Context, prefs stays null, the lists keep their XML defaults and no change
        // listener is attached.
        if (getContext() == null) return;
        Context context = getContext();
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);

        String[] keys = {
            "pref_swipe_left",
            "pref_long_click",
            "pref_swipe_up",
            "pref_swipe_down",
            "pref_swipe_right",
            "pref_short_click"
        };

        String[] savedKeys = {
            "swipeLeftValue2",
            "longClickValue2",
            "swipeUpValue2",
            "swipeDownValue2",
            "swipeRightValue2",
            "shortClickValue2"
        };

        int[] defaultValues = {
            -3,
            1,
            -1,
            1,
            1,
            -2
        };

        for (int i = 0; i < 6; i++) {
            // Each key must name a CustomListPreference in the XML: a missing key leaves null, and
            // a different type fails the implicit cast.
            actionPreferences[i] = findPreference(keys[i]);

            int savedValue = readSavedValue(savedKeys[i], defaultValues[i]);
            actionPreferences[i].setActionValue(savedValue);

            if (savedValue == 17 || savedValue == 24) {
                // The "sp" string is preferred; the stored package and class are used only when it
                // is absent.
                String savedPackage = prefs.getString(savedKeys[i] + "sp", null);
                if (savedPackage == null) {
                    savedPackage = buildSavedIntentUri(i, prefs);
                }
                actionPreferences[i].setActionExtra(savedPackage);
            }

            actionPreferences[i].setOnPreferenceChangeListener(onPreferenceChangedListener);
        }
    }
}
