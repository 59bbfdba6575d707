/*
 * Builds the settings screen from the settings XML resource and seeds each control from the
 * private "app" preferences file. Each change is written back to that file. Most changes also set
 * the fragment root view's content description to a "key,value" string and send an accessibility
 * announcement event with it; some do this at once, others after a Handler delay. Device traits
 * come from the "test" file, whose "h" nav-bar height drives most defaults and visibility.
 * onCreatePreferences fills the prefs and uninstallPreference fields that the listeners and
 * onResume use later. The overlayPermissionPending flag carries a granted-overlay check from the
 * show-set listener over to the next onResume.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.util.HashSet;
import java.util.Set;

import admin.DeviceAdminUtil;

import nu.ixvolin.mylibrary.service.AdminReceiver;
import nu.taltatia.bar.R;
import nu.taltatia.bar.jammy.ColorPickerDialog;
import nu.taltatia.bar.jammy.ColorPreference;
import nu.taltatia.bar.preference.VibratePreference;
import nu.taltatia.bar.preference.WidgetListPreference;
import nu.taltatia.bar.preference.WidgetMultiSelectListPreference;
import nu.taltatia.bar.swipeup.SwipeUpAreaPreference;

import dialog.OverlayPermissionPrompt;
import util.DimenUtil;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Handle to the "app" file, assigned in onCreatePreferences and then read and written by every
     * listener below; it stays null if that method returns early for lack of a context.
     */
    private SharedPreferences prefs;
    /**
     * Kept in a field because onResume detaches and re-attaches this entry under
     * "pref_group_help", and findPreference only searches the attached hierarchy, so a detached
     * entry could not be found again by key.
     */
    private Preference uninstallPreference;
    /**
     * Registered as a field initialiser because the activity-result API needs registration before
     * the fragment reaches the created state. It is launched only from the show-notification
     * switch listener when POST_NOTIFICATIONS is missing.
     */
    ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {

                private void handleResult(Boolean result) {
                    // The result itself is not acted on.
                    result.booleanValue();
                }

                @Override
                public void onActivityResult(Boolean result) {
                    handleResult(result);
                }
            });
    /**
     * Set to true by the show-set listener when it opens the overlay-permission prompt; onResume
     * checks it together with canDrawOverlays, runs the switch announcements once, and then clears
     * it.
     */
    private boolean overlayPermissionPending = false;

    // Swap the Height/Width titles of the size preferences
    private void swapDimensionTitles(boolean isShowNoti) {
        Preference pref1 = findPreference("pref_height");
        Preference pref2 = findPreference("pref_width");
        if (pref2 != null && pref1 != null) {
            if (isShowNoti) {
                pref1.setTitle("Width");
                pref2.setTitle("Height");
            } else {
                pref1.setTitle("Height");
                pref2.setTitle("Width");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Does two jobs on every resume: it finishes a pending overlay-permission grant, and it shows
     * or hides the uninstall entry from the current flags.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Once the overlay permission was granted, switch the bar off and on again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && overlayPermissionPending
                && Settings.canDrawOverlays(getContext())) {
            // A Handler built without a Looper binds to the calling thread's looper, here the main
            // thread since onResume runs there. The runnable fetches getView again after 400 ms,
            // so a view torn down during the wait is just skipped.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    View v = getView();
                    if (v != null) {
                        // Announces "switchOn,false" and then "switchOn,true" on the same view
                        // back to back; the content description ends as the "true" string.
                        v.setContentDescription("switchOn,false");
                        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        v.setContentDescription("switchOn,true");
                        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                }
            }, 400L);
            // Cleared as soon as the runnable is queued, so later resumes repeat nothing until the
            // show-set listener opens the prompt again.
            overlayPermissionPending = false;
        }
        // set uninstall
        try {
            Context context = getContext();
            // The uninstall entry is shown when "show_uninstall" in the "app2" file is true (the
            // uninstall click sets it) or when device admin is in use below API 28. For example,
            // with admin in use on API 30 and no flag, the entry is removed.
            boolean showUninstall = context != null
                    && context.getSharedPreferences("app2", Context.MODE_PRIVATE).getBoolean("show_uninstall", false);
            if (context != null && (showUninstall
                    || (DeviceAdminUtil.usesDeviceAdmin(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P))) {
                PreferenceCategory helpPref = findPreference("pref_group_help");
                // The parent checks keep the add and remove steps idempotent, so repeated resumes
                // never attach the entry twice or remove an entry that is already detached. An
                // exception in this block, such as from a null uninstallPreference or category, is
                // swallowed and leaves visibility as it was.
                if (uninstallPreference.getParent() == null) {
                    helpPref.addPreference(uninstallPreference);
                }
            } else {
                if (uninstallPreference.getParent() != null) uninstallPreference.getParent().removePreference(uninstallPreference);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Must run first: every findPreference call below searches the hierarchy that this
        // inflates.
        addPreferencesFromResource(R.xml.settings);
        // Without a context nothing below runs, so prefs, uninstallPreference and every listener
        // stay unset.
        if (getContext() == null) return;
        prefs = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);

        // The "h" value from the "test" file stands for the navigation bar height; 0, which is
        // also the default when unset, makes hasSoftKey false. Many defaults below branch on
        // hasSoftKey.
        int navBarHeight = getContext().getSharedPreferences("test", Context.MODE_PRIVATE).getInt("h", 0);
        boolean hasSoftKey = navBarHeight > 0;

        //pref_background (ColorPreference)
        ColorPreference backgroundPref = findPreference("pref_background");
        // Without a navigation bar height, no colour listener is attached, although the change
        // listener below is still set.
        if (navBarHeight <= 0) {
            backgroundPref.setVisible(false);
        } else {
            // Shows the stored colorBg, or the colour resource when the key is missing.
            backgroundPref.setColor(prefs.getInt("colorBg", ContextCompat.getColor(getContext(), R.color._85_455A64)));
            // Called while the picker is in use; it writes colorBg at once and announces through
            // the dialog's alpha SeekBar rather than the root view. The colour is sent as a signed
            // decimal int, so opaque white 0xFFFFFFFF is sent as "colorBg,-1".
            backgroundPref.setOnColorChangeListener(new ColorPreference.OnColorChangeListener() {

                @Override
                public void onColorChange(ColorPickerDialog dialog, final int color) {
                    backgroundPref.setColor(color);
                    if (dialog != null && dialog.getDialog() != null) {
                        SeekBar sb = dialog.getDialog().findViewById(R.id.seekAlpha);
                        if (sb != null) {
                            sb.setContentDescription("colorBg," + color);
                            sb.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        }
                    }
                    prefs.edit().putInt("colorBg", color).apply();
                }
            });
        }

        // Attached even when the preference is hidden. After 100 ms it announces the value and
        // writes colorBg again, so one pick can write the key twice: once from the colour listener
        // and once here. The (int) cast needs newValue to be an Integer.
        backgroundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        View v = getView();
                        if (v != null) {
                            v.setContentDescription("colorBg," + ((int) newValue));
                            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        }
                        prefs.edit().putInt("colorBg", (int) newValue).apply();
                    }
                }, 100L);
                return true;
            }
        });

        //pref_btn (ColorPreference)
        final ColorPreference buttonPref = findPreference("pref_btn");
        // ORing with 0xff000000 forces full alpha on the displayed colour only; the stored value
        // is left alone. A stored 0x00FFFFFF shows as 0xFFFFFFFF.
        buttonPref.setColor(prefs.getInt("colorBtn", Color.WHITE) | 0xff000000);
        // Same flow as the background picker: it writes colorBtn at once and announces
        // "colorBtn,<int>" through the dialog's alpha SeekBar when that view exists.
        buttonPref.setOnColorChangeListener(new ColorPreference.OnColorChangeListener() {

            @Override
            public void onColorChange(ColorPickerDialog dialog, final int color) {
                buttonPref.setColor(color);
                if (dialog != null && dialog.getDialog() != null) {
                    SeekBar sb = dialog.getDialog().findViewById(R.id.seekAlpha);
                    if (sb != null) {
                        sb.setContentDescription("colorBtn," + color);
                        sb.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                }
                prefs.edit().putInt("colorBtn", color).apply();
            }
        });

        // Delays the root-view announcement and a second colorBtn write by 100 ms; returning true
        // lets the preference accept the new colour.
        buttonPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        View v = getView();
                        if (v != null) {
                            v.setContentDescription("colorBtn," + ((int) newValue));
                            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        }
                        prefs.edit().putInt("colorBtn", (int) newValue).apply();
                    }
                }, 100L);
                return true;
            }
        });


        //pref_vibrate (SwitchPreference)
        SwitchPreferenceCompat vibratePref = findPreference("pref_vibrate");
        // Both vibration entries are hidden only when a Vibrator service exists and reports no
        // hardware; a null service leaves them visible.
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && !vibrator.hasVibrator()) {
            if (vibratePref != null) vibratePref.setVisible(false);
            VibratePreference vibrateIntPref = findPreference("pref_vibrate_int");
            if (vibrateIntPref != null) vibrateIntPref.setVisible(false);
        }
        if (vibratePref != null) {
            // Seeded from isVibrate with default false, which is also the value reset writes.
            vibratePref.setChecked(prefs.getBoolean("isVibrate", false));
            vibratePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean b = (Boolean) newValue;
                    View v = getView();
                    if (v != null) {
                        v.setContentDescription("isVibrate," + b);
                        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                    // Unlike the list and set listeners, the switches announce synchronously
                    // before writing.
                    prefs.edit().putBoolean("isVibrate", b).apply();
                    return true;
                }
            });
        }

        //pref_show_set (MultiSelectListPreference)
        final WidgetMultiSelectListPreference showSetPref = findPreference("pref_show_set");
        if (showSetPref != null) {
            Context context = getContext();
            if (context != null &&
                    getContext().getSharedPreferences("test", Context.MODE_PRIVATE).getBoolean("hasSoftKey", false)) {
                showSetPref.setVisible(false);
            } else {
                showSetPref.setWidgetLayoutResource(R.layout.preference_widget_text);
                // convert saved booleans into a combined set for MultiSelectListPreference
                boolean tmpP = prefs.getBoolean("isShowSetP", true);
                boolean tmpL = prefs.getBoolean("isShowSetL", true);
                boolean tmpF = prefs.getBoolean("isShowSetF", true);
                Set<String> allow = new HashSet<>();
                if (tmpP) allow.add("0");
                if (tmpL) allow.add("1");
                if (tmpF) allow.add("2");
                showSetPref.setValues(allow);
                showSetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // MultiSelectListPreference hands its new selection over as a Set<String>,
                        // and membership turns back into the three booleans by the same "0", "1",
                        // "2" mapping.
                        Set<String> selected = (Set<String>) newValue;
                        final boolean inP = selected.contains("0");
                        final boolean inL = selected.contains("1");
                        final boolean inF = selected.contains("2");
                        Handler handler = new Handler();
                        // With {"0","2"} selected, the announcement 400 ms later reads
                        // "isShowSet,true,false,true". The booleans are written immediately below
                        // and do not wait for it.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                View v = getView();
                                if (v != null) {
                                    v.setContentDescription("isShowSet," + inP + "," + inL + "," + inF);
                                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                }
                            }
                        }, 400L);
                        // persist derived booleans
                        prefs.edit()
                                .putBoolean("isShowSetP", inP)
                                .putBoolean("isShowSetL", inL)
                                .putBoolean("isShowSetF", inF)
                                .apply();

                        // On Android 12+, display over other apps permission is required.
                        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Checked on every change of this set, whatever was selected, so each
                            // edit opens the prompt again while the overlay permission is missing.
                            // Setting the pending flag lets onResume react once the user comes
                            // back with it granted.
                            if (!Settings.canDrawOverlays(context)) {
                                OverlayPermissionPrompt prompt = new OverlayPermissionPrompt(context,
                                        "Display over other apps is required for Android 12+ to detect fullscreen change. Please allow the permission.",
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        true);
                                prompt.show();
                                overlayPermissionPending = true;
                            }
                        }
                        return true;
                    }
                });
            }
        }
        //pref_can_hide_set (MultiSelectListPreference)
        final WidgetMultiSelectListPreference canHideSetPref = findPreference("pref_can_hide_set");
        // Has no visibility test, unlike the show-set entry, so it is always configured when
        // present.
        if (canHideSetPref != null) {
            canHideSetPref.setWidgetLayoutResource(R.layout.preference_widget_text);
            // P and L default to hasSoftKey and F to false, which are the values reset writes.
            // With "h" = 48 and no stored keys, the selection is {"0","1"}.
            boolean defP = hasSoftKey;
            boolean defL = hasSoftKey;
            boolean defF = false;
            boolean tmpP = prefs.getBoolean("isLockBarP", defP);
            boolean tmpL = prefs.getBoolean("isLockBarL", defL);
            boolean tmpF = prefs.getBoolean("isLockBarF", defF);

            Set<String> allow = new HashSet<>();
            if (tmpP) allow.add("0");
            if (tmpL) allow.add("1");
            if (tmpF) allow.add("2");
            canHideSetPref.setValues(allow);

            canHideSetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Uses the same "0"/"1"/"2" to P/L/F mapping as the show-set listener, under
                    // the isLockBar keys. It does not trigger the overlay prompt.
                    Set<String> selected = (Set<String>) newValue;
                    final boolean inP = selected.contains("0");
                    final boolean inL = selected.contains("1");
                    final boolean inF = selected.contains("2");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            View v = getView();
                            if (v != null) {
                                v.setContentDescription("isLockBarSet," + inP + "," + inL + "," + inF);
                                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            }
                        }
                    }, 400L);
                    // Written at once; the "isLockBarSet,..." announcement follows 400 ms later.
                    prefs.edit()
                            .putBoolean("isLockBarP", inP)
                            .putBoolean("isLockBarL", inL)
                            .putBoolean("isLockBarF", inF)
                            .apply();

                    return true;
                }
            });
        }

        //pref_auto_hide_sec (WidgetListPreference)
        WidgetListPreference autoHidePref = findPreference("pref_auto_hide_sec");
        if (autoHidePref != null) {
            int autoHideSec;
            // One-time migration from the older isAutoHide boolean. With a soft key the result is
            // 2 no matter what; otherwise it is 5 if isAutoHide was true and 0 if not. Writing the
            // result makes the contains check true from then on, and isAutoHide is left in place.
            if (!prefs.contains("autoHideSec")) {
                // migrate to seconds
                boolean isAutoHide = prefs.getBoolean("isAutoHide", false);
                autoHideSec = hasSoftKey ? 2 : (isAutoHide ? 5 : 0);
                prefs.edit().putInt("autoHideSec", autoHideSec).apply();
            } else {
                // The key is known to exist here, so the fallback only matters if it holds a
                // non-int type.
                autoHideSec = prefs.getInt("autoHideSec", hasSoftKey ? 2 : 0);
            }
            autoHidePref.setWidgetLayoutResource(R.layout.preference_widget_text);
            // ListPreference keeps string values, so the int is sent as text. It matches an entry
            // only if the XML entry values contain that exact string, such as "2".
            autoHidePref.setValue("" + autoHideSec);
            autoHidePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // parseInt throws on a non-numeric entry value, so the XML entry values for
                    // this list must be integer strings.
                    final int sec = Integer.parseInt(newValue.toString());

                    // Update summary
                    if (preference instanceof WidgetListPreference) {
                        ((WidgetListPreference) preference).updateSummary();
                    }
                    // The change listener runs before the preference commits newValue; the seconds
                    // are announced after 400 ms and saved to prefs at once.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            View v = getView();
                            if (v != null) {
                                v.setContentDescription("autoHideSec," + sec);
                                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            }
                        }
                    }, 400L);
                    // Persist seconds
                    prefs.edit().putInt("autoHideSec", sec).apply();
                    return true;
                }
            });
        }

        //pref_reverse_btn (SwitchPreference)
        SwitchPreferenceCompat reverseBtnPref = findPreference("pref_reverse_btn");
        // Plain boolean switch: it is seeded from isReverseBtn (default false) and announces and
        // saves each toggle.
        if (reverseBtnPref != null) {
            reverseBtnPref.setChecked(prefs.getBoolean("isReverseBtn", false));
            reverseBtnPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean b = (Boolean) newValue;
                    View v = getView();
                    if (v != null) {
                        v.setContentDescription("isReverseBtn," + b);
                        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                    prefs.edit().putBoolean("isReverseBtn", b).apply();
                    return true;
                }
            });
        }

        //pref_keyboard (SwitchPreference)
        SwitchPreferenceCompat keyboardPref = findPreference("pref_keyboard");
        if (keyboardPref != null) {
            // Hidden when hasSoftKey is true; only the visible branch seeds the switch and
            // attaches a listener.
            if (hasSoftKey) {
                keyboardPref.setVisible(false);
            } else {
                keyboardPref.setChecked(prefs.getBoolean("behindKeyboard", false));
                keyboardPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean b = (Boolean) newValue;
                        View v = getView();
                        if (v != null) {
                            v.setContentDescription("behindKeyboard," + b);
                            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        }
                        prefs.edit().putBoolean("behindKeyboard", b).apply();
                        return true;
                    }
                });
            }
        }

        //pref_rotate (ListPreference)
        ListPreference rotatePref = findPreference("pref_rotate");
        if (rotatePref != null) {
            if (hasSoftKey) {
                rotatePref.setVisible(false);
            } else {
                // Inside this branch hasSoftKey is false, so the default read here is 2. Reset
                // writes 4 only when a soft key is present.
                rotatePref.setValue(prefs.getInt("landscapeValue", hasSoftKey ? 4 : 2) + "");
                rotatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // As with the other lists, the entry value must parse as an int; it is
                        // saved under landscapeValue at once and announced after 400 ms.
                        final int i = Integer.parseInt(newValue.toString());
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                View v = getView();
                                if (v != null) {
                                    v.setContentDescription("landscapeValue," + i);
                                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                }
                            }
                        }, 400L);
                        prefs.edit().putInt("landscapeValue", i).apply();
                        return true;
                    }
                });
            }
        }

        //pref_sensitivity (WidgetListPreference)
        WidgetListPreference sensPref = findPreference("pref_sensitivity");
        if (sensPref != null) {
            // Defaults to 1, which matches the reset value, and is shown as its string form like
            // the other list entries.
            int sens = prefs.getInt("sensitivityLevel", 1);
            sensPref.setWidgetLayoutResource(R.layout.preference_widget_text);
            sensPref.setValue(sens + "");
            sensPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Parsed before the summary refresh; a non-integer entry value throws here
                    // before anything is saved.
                    final int i = Integer.parseInt(newValue.toString());

                    // Update summary
                    if (preference instanceof WidgetListPreference) {
                        ((WidgetListPreference) preference).updateSummary();
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            View v = getView();
                            if (v != null) {
                                v.setContentDescription("sensitivityLevel," + i);
                                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            }
                        }
                    }, 400L);
                    prefs.edit().putInt("sensitivityLevel", i).apply();
                    return true;
                }
            });
        }

        //pref_show_noti (SwitchPreference)
        SwitchPreferenceCompat showNotiPref = findPreference("pref_show_noti");
        if (showNotiPref != null) {
            // Sets the dimension titles from isShowNoti during setup only. Later toggles of this
            // switch do not call swapDimensionTitles, and a present vertical switch overrides
            // these titles just after.
            boolean isShowNoti = prefs.getBoolean("isShowNoti", false);
            swapDimensionTitles(isShowNoti);
            showNotiPref.setChecked(isShowNoti);
            showNotiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Android 13+ needs the POST_NOTIFICATIONS permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS)
                                    != PackageManager.PERMISSION_GRANTED) {
                        // Request POST_NOTIFICATIONS permission
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        // Return false to prevent saving the preference now
                        return false;
                    }

                    // Reached only below API 33 or when the permission is already granted. In the
                    // other case false was returned, the switch stays as it was, and the result
                    // callback does not flip it, so the user has to toggle again after granting.
                    Boolean b = (Boolean) newValue;
                    View v = getView();
                    if (v != null) {
                        v.setContentDescription("isShowNoti," + b);
                        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                    // Saved only after the permission check passes, so isShowNoti never becomes
                    // true while the permission request is still pending.
                    prefs.edit().putBoolean("isShowNoti", b).apply();
                    return true;
                }
            });
        }

        //pref_swipe_up_area (SwipeUpAreaPreference)
        final SwipeUpAreaPreference swipeUpAreaPreference = findPreference("pref_swipe_up_area");
        // Both stored coordinates default to 0, which matches the values reset writes.
        if (swipeUpAreaPreference != null) {
            // Load saved values
            swipeUpAreaPreference.setArea(
                    prefs.getInt("vSwipeUp", 0),
                    prefs.getInt("hSwipeUp", 0)
            );

            // Reload the saved values on click
            swipeUpAreaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reads both keys again on each click, so the preference shows what is stored
                    // now rather than what was loaded when the screen was built.
                    swipeUpAreaPreference.setArea(
                            prefs.getInt("vSwipeUp", 0),
                            prefs.getInt("hSwipeUp", 0)
                    );
                    return true;
                }
            });

            // Set value change listener
            swipeUpAreaPreference.setOnAreaChangeListener(new SwipeUpAreaPreference.OnAreaChangeListener() {
            });
        }

        //pref_is_vertical (SwitchPreferenceCompat)
        SwitchPreferenceCompat isVerticalPref = findPreference("pref_is_vertical");
        if (isVerticalPref != null) {
            // Read once for the initial titles and check state; each later toggle passes the new
            // value to swapDimensionTitles before saving it.
            boolean isVert = prefs.getBoolean("isVertical", false);
            swapDimensionTitles(isVert);
            isVerticalPref.setChecked(isVert);
            isVerticalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean b = (Boolean) newValue;
                    // Swap width and height titles
                    swapDimensionTitles(b);
                    View v = getView();
                    if (v != null) {
                        v.setContentDescription("isVertical," + b);
                        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }

                    // Saved after the announcement; the titles were already swapped above, so the
                    // screen and the stored value agree.
                    prefs.edit().putBoolean("isVertical", b).apply();
                    return true;
                }
            });
        }

        //pref_reset
        Preference resetPref = findPreference("pref_reset");
        // The reset is done only from the dialog's positive button, and Cancel leaves every key
        // unchanged.
        resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to reset all setting parameters to default? "
                        + "This will revert color, theme, actions and etc. to default.");
                builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Context context = getContext();
                        // Reads the navigation bar height again at confirm time instead of reusing
                        // the value from screen creation.
                        int navBarHeight = 0;
                        if (context != null) {
                            navBarHeight = context.getSharedPreferences("test", Context.MODE_PRIVATE).getInt("h", 0);
                        }
                        boolean hasSoftKey = navBarHeight > 0;
                        // When context is null, hasSoftKey is false and neither getColor nor
                        // pxToDp is reached. The fallback is black with alpha 0x55, i.e.
                        // 0x55000000.
                        final int newColorBg = hasSoftKey ? ContextCompat.getColor(context, R.color._85_455A64) : Color.argb(0x55, 0, 0, 0);
                        // Baseline defaults: on API 31 and up, or without a nav-bar height, the Y
                        // position stays 10.
                        int defSbYPos = 10;
                        int defWidth = 50;
                        int defHeight = 100;
                        // Centres the bar on the navigation bar height, clamped to 0..100. For
                        // example, if pxToDp returns 30, the position is 50 - 15 = 35.
                        if(navBarHeight > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            // Clamping keeps the result in 0..100. For example, a pxToDp of 240
                            // gives 50 - 120 = -70, which is stored as 0.
                            defSbYPos = (int) (50 - (DimenUtil.pxToDp(navBarHeight, context) / 2));
                            if (defSbYPos < 0) defSbYPos = 0;
                            else if (defSbYPos > 100) defSbYPos = 100;
                        }
                        // Rewrites every key the listeners above use, plus others, in one editor.
                        // apply updates the in-memory values at once, so the restarted activity
                        // reads the new ones. With a soft key, sbHeight is (int)(100 / 1.428) = 70
                        // and sbWidth is (int)(50 / 1.428) = 35; without one they are 100 and 50.
                        int autoHideSecDefault = hasSoftKey ? 2 : 0;
                        prefs.edit()
                                .putInt("autoHideSec", autoHideSecDefault)
                                .putBoolean("isLockBarP", hasSoftKey)
                                .putBoolean("isLockBarL", hasSoftKey)
                                .putBoolean("isLockBarF", false)
                                .putBoolean("isShowSetP", true)
                                .putBoolean("isShowSetL", true)
                                .putBoolean("isShowSetF", true)
                                .putBoolean("isShowNoti", false)
                                .putBoolean("isVibrate", false)
                                .putInt("vibrateInt", 4)
                                .putBoolean("isVertical", false)
                                .putInt("landscapeValue", hasSoftKey ? 4 : 2)
                                .putInt("sensitivityLevel", 1)
                                .putInt("colorBtn", Color.WHITE)
                                .putInt("colorBg", newColorBg)
                                .putInt("sbHeight", hasSoftKey ? (int) (defHeight / 1.428) : defHeight)
                                .putInt("sbYPos", defSbYPos)
                                .putInt("sbWidth", hasSoftKey ? (int) (defWidth / 1.428) : defWidth)
                                .putBoolean("isReset", true)
                                .putBoolean("isReverseBtn", false)
                                .putBoolean("behindKeyboard", false)
                                .putInt("swipeLeftValue2", -3)
                                .putInt("swipeDownValue2", 1)
                                .putInt("swipeRightValue2", 1)
                                .putInt("longClickValue2", 1)
                                .putInt("shortClickValue2", -2)
                                .putInt("swipeUpValue2", -1)
                                .putInt("backIconIndex", 0)
                                .putInt("homeIconIndex", 100)
                                .putInt("recentIconIndex", 200)
                                // Swipe up area defaults
                                .putInt("vSwipeUp", 0)
                                .putInt("hSwipeUp", 0)
                                // CUSTOM mode defaults
                                .putBoolean("switchCustom", false)
                                .putFloat("percentX", 50f)
                                .putFloat("percentY", 50f)
                                .apply();
                        // Restarts through the activity's own launch intent with isReset=true
                        // added. finish takes effect later, so startActivity can still run from
                        // the fragment here. With no host activity the values are saved but there
                        // is no restart.
                        Activity preferenceActivity = getActivity();
                        if (preferenceActivity != null) {
                            Intent intent = preferenceActivity.getIntent();
                            intent.putExtra("isReset", true);
                            preferenceActivity.finish();
                            startActivity(intent); //Restart activity
                        }
                    }
                });
                // A null listener makes Cancel just dismiss the dialog.
                builder.setNegativeButton("Cancel", null);
                builder.show();

                // Returning true marks the click as handled.
                return true;
            }
        });

        //pref_how_to_use
        Preference howToUsePref = findPreference("pref_how_to_use");
        if (howToUsePref != null) {
            // Replaces the help entry's title with fixed text every time the screen is built.
            howToUsePref.setTitle("Version 2.0.8");
        }

        // Stored so onResume can move this entry in and out of the help category; it stays null if
        // the XML has no such key.
        uninstallPreference = findPreference("pref_uninstall");
        if (uninstallPreference != null) {
            uninstallPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Remove device policy admin
                    if (getContext() != null) {
                        // Same condition onResume uses to show the entry. Android will not
                        // uninstall an app that is an active device admin, so the admin is removed
                        // first, and only when it is active.
                        if (DeviceAdminUtil.usesDeviceAdmin(getContext()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName name = new ComponentName(getContext(), AdminReceiver.class);
                            if (dpm != null && dpm.isAdminActive(name)) dpm.removeActiveAdmin(name);
                        }
                    }

                    // Show uninstall option on next start.
                    try {
                        // Sets the "app2" flag so onResume keeps the uninstall entry visible from
                        // now on, even with no admin active. Any failure here is swallowed, and
                        // the uninstall request still goes ahead.
                        SharedPreferences appPref = getContext().getSharedPreferences("app2", Context.MODE_PRIVATE);
                        appPref.edit().putBoolean("show_uninstall", true).apply();
                    } catch (Exception ignore) {
                    }

                    // Uninstall
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    // ACTION_DELETE with a "package:<own package>" URI asks the system uninstaller
                    // to remove this app; NEW_TASK starts that screen in its own task.
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }
}
