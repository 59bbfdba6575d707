/*
 * Robolectric checks of the gestures tab of MainActivity: row summaries, choosing an action from
 * the list dialog, the app picker behind Open app, and the fallback to stored package and class
 * names. Setup installs one launchable app and turns accessibility on. The helpers pick dialog
 * items, advance the main looper and read the newest accessibility event.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;

import androidx.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.ixvolin.mylibrary.action_select.CustomListPreference;
import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GestureSettingsFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private GestureSettingsFragment fragment;

    private SharedPreferences prefs() {
        return app.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    @Before
    public void installAnApp() {
        // With the shadow accessibility manager on, the screen's announcements can be sent and
        // recorded for lastAnnouncement.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = "com.example";
        activity.name = "com.example.Main";
        activity.nonLocalizedLabel = "Example";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        // The MAIN and LAUNCHER filter lets the activity appear in the app picker under its label,
        // Example.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example", "com.example.Main"), launcher);
    }

    /** The main screen with the service enabled, and its gestures tab. */
    private void open() {
        // This is a flattened package/class name in the form DeviceAdminUtil.isEnabled parses, so
        // the app sees its service as enabled.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "nu.taltatia.bar/nu.taltatia.bar.service.NavigationBarService");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // FragmentPagerAdapter tags its pages as android:switcher, the pager id, then the
        // position; position 1 is the gestures tab.
        fragment = (GestureSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into the text null instead of throwing.
        return String.valueOf(((Preference) fragment.findPreference(key)).getSummary());
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void pick(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                shadowOf(list).performItemClick(i);
                // Idling runs the work the click posts before the helper returns.
                idle(0);
                return;
            }
        }
        // An item missing from the latest dialog fails with its name.
        throw new AssertionError(item + " is not listed");
    }

    private String lastAnnouncement() {
        List<AccessibilityEvent> sent = shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).getSentAccessibilityEvents();
        // This takes the newest event of any type, so the announcement must be the last event
        // sent.
        return String.valueOf(sent.get(sent.size() - 1).getContentDescription());
    }

    @Test
    public void eachRowShowsItsSavedOrLegacyOrDefaultAction() {
        // swipeUpValue2 is the current key. swipeDownValue and longClickValue lack the 2 and
        // exercise the legacy fallback. Swipe left and short click have nothing stored and show
        // their defaults.
        prefs().edit().putInt("swipeUpValue2", 6).putInt("swipeDownValue", 4).putInt("longClickValue", 1).commit();
        open();
        assertEquals("Lock screen", summary("pref_swipe_up"));
        assertEquals("Recent apps", summary("pref_swipe_down"));
        assertEquals("Nothing", summary("pref_long_click"));
        assertEquals("Back", summary("pref_swipe_left"));
        assertEquals("Home", summary("pref_short_click"));
    }

    @Test
    public void choosingAnActionSavesItAndAnnouncesItLater() {
        open();
        ((Preference) fragment.findPreference("pref_swipe_left")).performClick();
        pick("Notifications");
        assertEquals(2, prefs().getInt("swipeLeftValue2", 0));
        assertEquals("Notifications", summary("pref_swipe_left"));
        // The announcement is delayed, so the looper advances 400 ms first. It carries the key,
        // the value and the extra, here null.
        idle(400);
        assertEquals("swipeLeftValue2,2,null", lastAnnouncement());
    }

    @Test
    public void openAppAsksForTheAppAndKeepsItsIntent() {
        open();
        ((Preference) fragment.findPreference("pref_swipe_right")).performClick();
        pick("Open app");
        pick("Example");
        String uri = prefs().getString("swipeRightValue2sp", null);
        // Open app stores 17 plus the chosen app's intent URI under the key with sp appended, and
        // the summary becomes the app's label.
        assertEquals(17, prefs().getInt("swipeRightValue2", 0));
        assertEquals("Example", summary("pref_swipe_right"));
        idle(400);
        assertEquals("swipeRightValue2,17," + uri, lastAnnouncement());
    }

    @Test
    public void anOpenActionFallsBackToTheApPairAndUnknownKeysAreRejected() throws Exception {
        // Value 20 with only the ap and apcl keys makes the row rebuild its intent from that
        // package and class pair.
        prefs().edit().putInt("shortClickValue", 20).putString("shortClickValueap", "com.example")
                .putString("shortClickValueapcl", "com.example.Main").commit();
        open();
        CustomListPreference tap = fragment.findPreference("pref_short_click");
        assertEquals("Example", summary("pref_short_click"));
        // The action extra is an intent URI whose component class is the stored one.
        assertEquals("com.example.Main", Intent.parseUri(tap.getActionExtra(), 0).getComponent().getClassName());

        // A copy of every preference taken beforehand lets the check show that nothing was
        // written.
        Map<String, ?> before = new HashMap<>(prefs().getAll());
        Preference other = new Preference(app);
        other.setKey("pref_other");
        // The listener refuses a preference whose key it does not handle.
        assertFalse(tap.getOnPreferenceChangeListener().onPreferenceChange(other, "2"));
        // Idling past the announcement delay shows that no delayed write follows either.
        idle(400);
        assertEquals(before, prefs().getAll());
    }
}
