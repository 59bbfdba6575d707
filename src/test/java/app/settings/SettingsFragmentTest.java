/*
 * Robolectric checks of the settings tab of MainActivity. open enables the navigation bar service,
 * starts the activity and idles. The helpers find preferences and their bound row views, collect
 * announcement events and advance the main looper. Each case seeds the app, test or app2
 * preference files, then drives rows, dialogs, sliders or change listeners. It checks both the
 * stored value and the announcement sent for it.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;

/**
 * The very tall screen lets the RecyclerView bind rows far down the list; row needs this because
 * findViewHolderForAdapterPosition only finds laid-out holders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SettingsFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a case can recreate, pause and resume the activity and read the intents it started.
     */
    private ActivityController<MainActivity> controller;
    private SettingsFragment fragment;

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Before
    public void enableAccessibility() {
        // With accessibility on, announcements can be sent and recorded.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
    }

    /** The main screen with the service enabled, and its settings tab. */
    private void open() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "nu.taltatia.bar/nu.taltatia.bar.service.NavigationBarService");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        fragment = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
        // Idling lets work posted during setup finish before rows are inspected.
        idle(0);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends Preference> T pref(String key) {
        return fragment.findPreference(key);
    }

    private View row(String key) {
        RecyclerView list = fragment.getListView();
        // The preference adapter maps a key to its adapter position, and that position gives the
        // bound row view.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> announced() {
        List<String> out = new ArrayList<>();
        AccessibilityManager manager = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        for (AccessibilityEvent e : shadowOf(manager).getSentAccessibilityEvents()) {
            // Only announcement events are kept, so other accessibility events from views cannot
            // become the last entry.
            if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) out.add(String.valueOf(e.getContentDescription()));
        }
        return out;
    }

    @Test
    public void rowsShowTheStoredValuesAndTheirDefaults() {
        // sensitivityLevel 2 should read Medium and isVibrate true a checked switch. Unstored keys
        // show their defaults: auto hide Off, lock bar Disabled, height 100%, width 50%, vertical
        // position 10%.
        prefs("app").edit().putInt("sensitivityLevel", 2).putBoolean("isShowSetL", false).putBoolean("isVibrate", true).commit();
        open();
        assertEquals("Medium", ((TextView) row("pref_sensitivity").findViewById(R.id.text)).getText().toString());
        assertEquals("Off", ((TextView) row("pref_auto_hide_sec").findViewById(R.id.text)).getText().toString());
        String shown = ((TextView) row("pref_show_set").findViewById(R.id.text)).getText().toString();
        // Either order is accepted for the shown-in summary.
        assertTrue(shown, shown.equals("P/F") || shown.equals("F/P"));
        assertEquals("Disabled", ((TextView) row("pref_can_hide_set").findViewById(R.id.text)).getText().toString());
        assertEquals("100%", ((TextView) row("pref_height").findViewById(R.id.value)).getText().toString());
        assertEquals("50%", ((TextView) row("pref_width").findViewById(R.id.value)).getText().toString());
        assertEquals("10%", ((TextView) row("pref_y_pos").findViewById(R.id.value)).getText().toString());
        assertTrue(((androidx.preference.SwitchPreferenceCompat) pref("pref_vibrate")).isChecked());
        assertEquals("Version 2.0.8", pref("pref_how_to_use").getTitle().toString());
        assertTrue(pref("pref_how_to_use").getIntent().getBooleanExtra("showHowto", false));
        // The background row stays hidden and the uninstall row absent until their own conditions
        // hold; later cases set those up.
        assertFalse(pref("pref_background").isVisible());
        assertNull(pref("pref_uninstall"));
    }

    @Test
    public void aChangeIsSavedAndAnnounced() {
        open();
        // Each entry holds the preference key, the new value, the expected announcement, the
        // stored key and the stored value. Set choices announce one boolean per option, so {0, 2}
        // becomes true,false,true. String list values come back stored as ints, such as "5" as 5.
        Object[][] changes = {
                {"pref_vibrate", true, "isVibrate,true", "isVibrate", true},
                {"pref_show_set", Set.of("0", "2"), "isShowSet,true,false,true", "isShowSetL", false},
                {"pref_can_hide_set", Set.of("1"), "isLockBarSet,false,true,false", "isLockBarL", true},
                {"pref_auto_hide_sec", "5", "autoHideSec,5", "autoHideSec", 5},
                {"pref_reverse_btn", true, "isReverseBtn,true", "isReverseBtn", true},
                {"pref_keyboard", true, "behindKeyboard,true", "behindKeyboard", true},
                {"pref_rotate", "1", "landscapeValue,1", "landscapeValue", 1},
                {"pref_sensitivity", "3", "sensitivityLevel,3", "sensitivityLevel", 3},
                {"pref_is_vertical", true, "isVertical,true", "isVertical", true},
        };
        // Overlay permission is granted first so the shown-in change goes through instead of
        // prompting.
        ShadowSettings.setCanDrawOverlays(true);
        for (Object[] c : changes) {
            assertTrue(pref((String) c[0]).callChangeListener(c[1]));
            // 500 ms of looper time covers the delay before each announcement.
            idle(500);
            assertEquals(c[2], announced().get(announced().size() - 1));
            assertEquals((String) c[3], c[4], prefs("app").getAll().get(c[3]));
        }
        // Once pref_is_vertical is on, the height row's title reads Width.
        assertEquals("Width", pref("pref_height").getTitle().toString());
    }

    @Test
    public void theColourPickerSavesAndAnnouncesTheColour() {
        prefs("test").edit().putInt("h", 126).commit();
        open();
        row("pref_btn").performClick();
        idle(0);
        // The picker dialog fragment is shown with the row's key as its tag.
        DialogFragment picker = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("pref_btn");
        ((SeekBar) picker.getDialog().findViewById(R.id.seekRed)).setProgress(0);
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        // Only red moved, to 0, and the expected 0xFF00FFFF keeps alpha, green and blue at full.
        assertEquals(0xFF00FFFF, prefs("app").getInt("colorBtn", 0));
        assertTrue(announced().contains("colorBtn," + 0xFF00FFFF));
        // After a button colour is saved, the background row is visible.
        assertTrue(pref("pref_background").isVisible());
    }

    @Test
    public void aPickerThatTheTurnedScreenRecreatesWithoutItsRowClosesItself() {
        open();
        row("pref_btn").performClick();
        idle(0);
        // recreate rebuilds the activity the way a rotation does. The restored picker has no row
        // to attach to, so it must dismiss itself and leave no fragment under that tag.
        controller.recreate();
        idle(0);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("pref_btn"));
    }

    @Test
    public void slidersMapTheirStepsAndAnnounceWhileSavingOnRelease() {
        open();
        SeekBar height = row("pref_height").findViewById(R.id.seekbar);
        // Progress 0 announces 10 and 47 announces 100, so the announcement carries the mapped
        // value while the bar moves.
        height.setProgress(0);
        assertEquals("sbHeight,10", announced().get(announced().size() - 1));
        height.setProgress(47);
        assertEquals("sbHeight,100", announced().get(announced().size() - 1));
        height.setProgress(21);
        // Moving the bar alone leaves the stored height at its default. Only the stop-tracking
        // callback saves, here 50 for progress 21.
        assertEquals(100, prefs("app").getInt("sbHeight", 100));
        shadowOf(height).getOnSeekBarChangeListener().onStopTrackingTouch(height);
        assertEquals(50, prefs("app").getInt("sbHeight", 0));

        SeekBar vibrate = row("pref_vibrate_int").findViewById(R.id.seekbarVibrate);
        vibrate.setProgress(7);
        // The vibration bar labels progress 7 as 200% and progress 0 as 1%, but announces the raw
        // step 0.
        assertEquals("200%", ((TextView) row("pref_vibrate_int").findViewById(R.id.value)).getText().toString());
        vibrate.setProgress(0);
        assertEquals("1%", ((TextView) row("pref_vibrate_int").findViewById(R.id.value)).getText().toString());
        assertEquals("vibrateInt,0", announced().get(announced().size() - 1));

        ((SeekBar) row("pref_y_pos").findViewById(R.id.seekbar)).setProgress(30);
        // The vertical position bar saves 30 for progress 30 without a release, unlike the height
        // bar.
        assertEquals(30, prefs("app").getInt("sbYPos", 0));
    }

    @Test
    public void theSwipeUpAreaRowSavesAndAnnouncesBothChoices() {
        open();
        ((Spinner) row("pref_swipe_up_area").findViewById(R.id.horizontalArea)).setSelection(2);
        idle(0);
        // Selecting the third horizontal entry stores 2 under hSwipeUp and announces vhSwipeUp
        // with the other choice still 0.
        assertEquals(2, prefs("app").getInt("hSwipeUp", 0));
        assertEquals("vhSwipeUp,0,2", announced().get(announced().size() - 1));
    }

    @Test
    public void showNotificationAsksForThePermissionFirst() {
        open();
        // Without POST_NOTIFICATIONS the listener refuses the change and nothing is stored; once
        // the permission is granted, the same change goes through.
        assertFalse(pref("pref_show_noti").callChangeListener(true));
        assertFalse(prefs("app").contains("isShowNoti"));
        shadowOf(controller.get()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(pref("pref_show_noti").callChangeListener(true));
        assertTrue(prefs("app").getBoolean("isShowNoti", false));
    }

    @Test
    public void showInWithoutTheOverlayPermissionPromptsAndReTogglesTheBarOnReturn() {
        // With overlays denied, choosing where to show opens a prompt. Its positive button starts
        // the overlay settings for this package, given as package: plus the app id.
        ShadowSettings.setCanDrawOverlays(false);
        open();
        pref("pref_show_set").callChangeListener(Set.of("0"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("package:nu.taltatia.bar", settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // Returning with the permission granted must switch the bar off and on again, as the last
        // two announcements.
        controller.pause().resume();
        idle(500);
        List<String> sent = announced();
        assertEquals(List.of("switchOn,false", "switchOn,true"), sent.subList(sent.size() - 2, sent.size()));
    }

    @Test
    public void softKeyDevicesHideTheRowsThatDoNotApply() {
        // A stored hasSoftKey true and a device without a vibrator together hide the listed rows,
        // while the lock bar row stays.
        prefs("test").edit().putInt("h", 126).putBoolean("hasSoftKey", true).commit();
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        open();
        for (String key : new String[] {"pref_show_set", "pref_keyboard", "pref_rotate", "pref_vibrate", "pref_vibrate_int", "pref_y_pos"}) {
            assertFalse(key, pref(key).isVisible());
        }
        assertTrue(pref("pref_can_hide_set").isVisible());
    }

    @Test
    public void autoHideMigratesTheOldSwitchOnce() {
        // The old isAutoHide true becomes autoHideSec 5 on open and shows as 5 seconds.
        prefs("app").edit().putBoolean("isAutoHide", true).commit();
        open();
        assertEquals(5, prefs("app").getInt("autoHideSec", 0));
        assertEquals("5 seconds", ((TextView) row("pref_auto_hide_sec").findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void resetWritesEveryDefaultAndRestartsTheScreen() {
        prefs("test").edit().putInt("h", 126).commit();
        // Non-default values are stored first so reset has something to overwrite.
        prefs("app").edit().putInt("swipeUpValue2", 7).putInt("colorBtn", 0).commit();
        open();
        row("pref_reset").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Reset writes swipe up -1, a white button, the colour resource as background, height 70,
        // width 35 and auto hide 2. The activity then finishes and restarts with isReset set.
        assertEquals(-1, prefs("app").getInt("swipeUpValue2", 0));
        assertEquals(0xFFFFFFFF, prefs("app").getInt("colorBtn", 0));
        assertEquals(app.getColor(R.color._85_455A64), prefs("app").getInt("colorBg", 0));
        assertEquals(70, prefs("app").getInt("sbHeight", 0));
        assertEquals(35, prefs("app").getInt("sbWidth", 0));
        assertEquals(2, prefs("app").getInt("autoHideSec", 0));
        assertTrue(controller.get().isFinishing());
        assertTrue(shadowOf(controller.get()).getNextStartedActivity().getBooleanExtra("isReset", false));
    }

    @Test
    public void uninstallIsShownOnceFlaggedAndOpensTheUninstallScreen() {
        // The show_uninstall flag lives in the app2 file; once it is set, the row is attached.
        prefs("app2").edit().putBoolean("show_uninstall", true).commit();
        open();
        assertNotNull(pref("pref_uninstall").getParent());
        row("pref_uninstall").performClick();
        // Tapping the row starts ACTION_DELETE on this package's URI.
        Intent delete = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:nu.taltatia.bar", delete.getDataString());
    }
}
