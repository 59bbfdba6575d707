/*
 * Tests MainActivity's behaviour: its two tabs; the switch and what it saves and announces; the
 * delayed reset announcement; the banner; the once-a-minute interstitial; back while an ad is on
 * screen; the redirect to setup when the service is off; and a setting reaching a running service.
 * Before each test the navigation bar service is marked enabled. open() builds the activity from
 * an intent that has been round-tripped through a URI, then idles briefly. announced() rebuilds
 * the list of announcement texts from every event sent so far, so tests compare its last entry or
 * its size before and after an action.
 */
package nu.taltatia.bar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.settings.GestureSettingsFragment;
import app.settings.SettingsFragment;
import nu.taltatia.bar.R;
import nu.taltatia.bar.service.NavigationBarService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccessibilityManager accessibility = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
    private ActivityController<MainActivity> controller;

    @Before
    public void serviceEnabled() {
        // Marks the service as enabled so the activity stays on screen. The redirect test later
        // clears this setting to see the opposite.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "nu.taltatia.bar/nu.taltatia.bar.service.NavigationBarService");
        shadowOf(accessibility).setEnabled(true);
    }

    @After
    public void noFill() {
        MobileAds.setTestFill(null, null);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /** Started as the splash screen starts it. */
    private MainActivity open(boolean reset) throws Exception {
        // The toUri and parseUri round trip produces the intent in the same form the splash screen
        // receives it, as a URI string.
        Intent intent = Intent.parseUri(new Intent(app, MainActivity.class).toUri(0), 0);
        if (reset) intent.putExtra("isReset", true);
        // The controller is kept so tests can later give window focus or run pause, resume, stop
        // and destroy.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(100);
        return controller.get();
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> announced() {
        List<String> out = new ArrayList<>();
        for (AccessibilityEvent e : shadowOf(accessibility).getSentAccessibilityEvents()) {
            // String.valueOf turns a missing description into null text instead of throwing.
            if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) out.add(String.valueOf(e.getContentDescription()));
        }
        return out;
    }

    /**
     * The 100 ms idle after selecting lets the pager switch pages and run work posted on the
     * change.
     */
    private static void selectTab(MainActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(index).select();
        idle(100);
    }

    @Test
    public void theTabsShowTheSettingsAndTheGestures() throws Exception {
        MainActivity activity = open(false);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals("Settings", tabs.getTabAt(0).getText().toString());
        assertEquals("Gestures", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>,
        // which lets a test look up a tab's fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0") instanceof SettingsFragment);
        selectTab(activity, 1);
        assertEquals(1, pager.getCurrentItem());
        GestureSettingsFragment gestures = (GestureSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
        assertEquals("Recent apps", String.valueOf(gestures.findPreference("pref_swipe_up").getSummary()));
    }

    @Test
    public void theSwitchSavesAndAnnouncesOnlyTheUsersToggles() throws Exception {
        MainActivity activity = open(false);
        SwitchCompat switchView = activity.findViewById(R.id.switchView);
        assertTrue(switchView.isChecked());
        // Getting window focus makes the activity announce check.
        controller.windowFocusChanged(true);
        assertEquals("check", announced().get(announced().size() - 1));

        switchView.performClick();
        // The default true means a false here proves the click wrote the value.
        assertFalse(prefs().getBoolean("switchOn", true));
        assertEquals("switchOn,false", announced().get(announced().size() - 1));

        int sent = announced().size();
        // A broadcast with isOn true turns the switch back on without saving or announcing. Only a
        // user's click does either, which the unchanged count below proves.
        activity.sendBroadcast(new Intent("nu.taltatia.bar.is.on").putExtra("isOn", true));
        idle(10);
        assertTrue(switchView.isChecked());
        assertFalse(prefs().getBoolean("switchOn", true));
        assertEquals(sent, announced().size());

        switchView.performClick();
        assertEquals("switchOn,false", announced().get(announced().size() - 1));
        // Returning from pause announces check again.
        controller.pause().resume();
        assertEquals("check", announced().get(announced().size() - 1));
    }

    @Test
    public void afterAResetItAnnouncesTheResetOnce() throws Exception {
        prefs().edit().putBoolean("isReset", true).commit();
        open(true);
        // After open()'s 100 ms, the announcement has still not been sent 500 ms in. It is sent
        // within the next 200 ms, and the stored flag is cleared once the announcement goes out.
        idle(400);
        assertFalse(announced().contains("isReset"));
        idle(200);
        assertTrue(announced().contains("isReset"));
        assertFalse(prefs().getBoolean("isReset", true));
    }

    @Test
    public void theBannerShowsItsAdInTheBannerLayout() throws Exception {
        MobileAds.setTestFill("Banner", "Body");
        MainActivity activity = open(false);
        // The banner is the first child of R.id.bannerLayout, and its first child shows the
        // headline text.
        AdView banner = (AdView) ((FrameLayout) activity.findViewById(R.id.bannerLayout)).getChildAt(0);
        assertEquals("Banner", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void anInterstitialIsShownOnATabChangeAtMostOnceAMinute() throws Exception {
        MainActivity activity = open(false);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);

        selectTab(activity, 1);
        // The first tab change comes with no fill, so no ad is shown and no time is stored.
        assertFalse(defaults.contains("last_millis"));
        MobileAds.setTestFill("Banner", "Body");
        // The 2.1 s idle gives the interstitial time to load after the fill is set, before the
        // next tab change.
        idle(2100);
        selectTab(activity, 0);
        long shown = defaults.getLong("last_millis", 0);
        assertNotEquals(0, shown);

        idle(100);
        selectTab(activity, 1);
        // A change 100 ms after the last shown ad does not show another one, so the stored time
        // stays the same.
        assertEquals(shown, defaults.getLong("last_millis", 0));
        // A minute later by the clock the app reads.
        defaults.edit().putLong("last_millis", shown - 60_000).commit();
        selectTab(activity, 0);
        assertNotEquals(shown, defaults.getLong("last_millis", 0));
    }

    @Test
    public void failedInterstitialLoadsStopRetryingOnceTheScreenIsGone() throws Exception {
        MainActivity activity = open(false);
        controller.pause().stop().destroy();
        MobileAds.setTestFill("Ad", "Body");
        // Once the activity is destroyed, the 4.5 s idle gives any pending retry a chance to run.
        // Since no ad was loaded, showInterstitialAd then stores nothing.
        idle(4500);
        activity.showInterstitialAd();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("last_millis"));
    }

    @Test
    public void backIsIgnoredWhileAnAdIsOnScreen() throws Exception {
        MainActivity activity = open(false);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, "com.google.android.gms.ads.AdActivity");
        shadowOf(task).setTaskInfo(info);
        // The app's only task reports the ad activity on top, which is how an ad on screen appears
        // to the activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of(task));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // With no tasks reported, back is handled normally and finishes the activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheServiceOffTheSetupScreenOpensOnTop() throws Exception {
        // An empty enabled-services setting means the service is off, so the activity starts
        // WelcomeActivity over itself.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        MainActivity activity = open(false);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSettingChangedOnATabReachesTheRunningServiceAndChangesTheBar() throws Exception {
        NavigationBarService service = Robolectric.buildService(NavigationBarService.class).create().get();
        Method connect = NavigationBarService.class.getDeclaredMethod("onServiceConnected");
        connect.setAccessible(true);
        // Connecting the service by reflection adds its windows before the activity opens, as it
        // happens on a device where the service already runs.
        connect.invoke(service);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();

        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open(false);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
        // Calls the preference's change listener as a user choosing the values 1 and 2 would,
        // without writing the preference first.
        settings.findPreference("pref_show_set").callChangeListener(java.util.Set.of("1", "2"));
        idle(500);
        ((SwitchCompat) activity.findViewById(R.id.switchView)).performClick();
        idle(500);
        // Android's accessibility system hands every event the app sends to the enabled service.
        int hidden = 0;
        // Every sent event is handed over in order, not only announcements. The last window's
        // visibility is read right after each isShowSet announcement.
        for (AccessibilityEvent event : shadowOf(accessibility).getSentAccessibilityEvents()) {
            service.onAccessibilityEvent(event);
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT && String.valueOf(event.getContentDescription()).startsWith("isShowSet")) {
                hidden += windows.get(windows.size() - 1).getVisibility() == View.GONE ? 1 : 0;
            }
        }
        // Exactly one isShowSet announcement left the last window GONE.
        assertEquals(1, hidden);
        for (View window : windows) {
            assertEquals(null, window.findViewById(R.id.bar));
        }
    }
}
