/*
 * Robolectric tests of NavigationBarService: each test seeds the service's preference files,
 * builds and connects the service, then finds its bar window among the views the shadow window
 * manager holds and checks layout, colours, stored preferences, notifications and performed global
 * actions. Settings arrive as accessibility announcement events whose content description is a
 * comma-separated command. Gestures are synthesized MotionEvents on the HomeButton or the bar
 * window. Timers run by idling the paused main looper. Results that may come from another thread
 * are polled in 10 ms steps for up to 2 s.
 */
package nu.taltatia.bar.service;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.attr.FloatPositioner;
import app.attr.SwipeDirection;
import nu.taltatia.bar.HomeButton;
import nu.taltatia.bar.R;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarServiceTest {
    /**
     * The Robolectric application; the preference files written here are the ones the service
     * reads, since both use this context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every create(), so a second connect() in one test builds a new service whose
     * window root() then finds.
     */
    private NavigationBarService service;

    /**
     * The files used are "app", "app2" and "test"; commit() is used throughout so every write is
     * on disk before the service is created or queried.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Runs before every test, so each one starts with this flag already set.
     */
    @Before
    public void freshInstall() {
        prefs("app").edit().putBoolean("isSetForAndroid12Plus", true).commit();
    }

    /**
     * Runs only onCreate; the toast test depends on onServiceConnected not being called here.
     */
    private void create() {
        service = Robolectric.buildService(NavigationBarService.class).create().get();
    }

    /**
     * The bar window only exists after onServiceConnected, which every bar(), button() or root()
     * call in the tests relies on.
     */
    private void connect() {
        create();
        service.onServiceConnected();
    }

    /** Docked mode: the original navigation bar was 126 px high. */
    private void docked() {
        // Must be written before connect(); the first test then expects a bar height of 126 and a
        // window width of -1, MATCH_PARENT.
        prefs("test").edit().putInt("h", 126).commit();
    }

    private ViewGroup root() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Scans from the newest view backwards, so after a second connect() the newest bar window
        // wins over any earlier one.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).findViewById(R.id.bar) != null) return (ViewGroup) views.get(i);
        }
        // Null when no window holds the bar; the switchOn,false check uses this, and bar() or
        // button() would then throw.
        return null;
    }

    private LinearLayout bar() {
        return root().findViewById(R.id.bar);
    }

    private HomeButton button() {
        return root().findViewById(R.id.homeBtn);
    }

    private void send(String command) {
        send(command, app.getPackageName());
    }

    /**
     * The command travels as the content description of an announcement; one sent with another
     * package name changes nothing.
     */
    private void send(String command, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setPackageName(packageName);
        event.setContentDescription(command);
        service.onAccessibilityEvent(event);
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        // The shared downTime ties the events of one gesture together; eventTime is now, and the
        // meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Down and up at the same point with no time between, so the button sees a tap rather than a
     * drag or a long press.
     */
    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, down);
        touch(view, MotionEvent.ACTION_UP, 100, 100, down);
    }

    /**
     * One move then up at the offset; for example drag(view, 0, -40) goes from (100,100) to
     * (100,60), an upward swipe.
     */
    private static void drag(View view, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, down);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, down);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, down);
    }

    /**
     * Advances the paused main looper's clock and runs every posted task due within that time.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the shadow's live list, polled up to 200 times 10 ms while empty; clearing it
     * between gestures resets what the next call sees.
     */
    private List<Integer> globalActions() throws InterruptedException {
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        for (int i = 0; i < 200 && actions.isEmpty(); i++) Thread.sleep(10);
        return actions;
    }

    @Test
    public void connectAddsTheFloatingOrTheDockedBar() {
        // The alpha byte 0x80 is 128, so the button's alpha should be 128/255, about 0.502.
        prefs("app").edit().putInt("colorBtn", 0x80FFFFFF).commit();
        connect();
        // With no docked height the floating bar is horizontal, anchored at the bottom,
        // WRAP_CONTENT wide (-2) and transparent.
        assertEquals(LinearLayout.HORIZONTAL, bar().getOrientation());
        assertNotNull(root().findViewById(R.id.homeLayout));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root().getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(-2, params.width);
        assertEquals(0x80 / 255f, button().getAlpha(), 0.001);
        assertEquals(0, ((ColorDrawable) bar().getBackground()).getColor());

        docked();
        // Then a second service is connected in docked mode; root() now returns its window, not
        // the first one.
        prefs("app2").edit().clear().commit();
        connect();
        assertEquals(-1, ((WindowManager.LayoutParams) root().getLayoutParams()).width);
        assertEquals(126, bar().getLayoutParams().height);
        // Runs the posted work due now so the new window is laid out before its widths are read.
        idle(0);
        assertTrue(root().getWidth() > 0);
        assertEquals(root().getWidth(), bar().getWidth());
        assertEquals(app.getColor(R.color._85_455A64), ((ColorDrawable) bar().getBackground()).getColor());
    }

    @Test
    public void announcementsFromTheAppChangeTheBarAndThePreferences() {
        docked();
        connect();
        // Each row is the command, the preference key it writes and the expected value; keys can
        // differ, as "vhSwipeUp,1,2" stores 2 under hSwipeUp and "allIconIndex,1,101,201" stores
        // 101 under homeIconIndex.
        String[][] commands = {
                {"isLockBarSet,true,false,true", "isLockBarF", "true"},
                {"sensitivityLevel,3", "sensitivityLevel", "3"},
                {"vhSwipeUp,1,2", "hSwipeUp", "2"},
                {"landscapeValue,1", "landscapeValue", "1"},
                {"vibrateInt,6", "vibrateInt", "6"},
                {"isVibrate,true", "isVibrate", "true"},
                {"isReverseBtn,true", "isReverseBtn", "true"},
                {"behindKeyboard,true", "behindKeyboard", "true"},
                {"longClickValue2,17,intent:#Intent;component=a/.B;end", "longClickValue2sp", "intent:#Intent;component=a/.B;end"},
                {"swipeDownValue2,5", "swipeDownValue2", "5"},
                {"colorBg,-16776961", "colorBg", "-16776961"},
                {"colorBtn,-65536", "colorBtn", "-65536"},
                {"sbHeight,50", "sbHeight", "50"},
                {"sbYPos,25", "sbYPos", "25"},
                {"sbWidth,40", "sbWidth", "40"},
                {"allIconIndex,1,101,201", "homeIconIndex", "101"},
                {"autoHideSec,0", "autoHideSec", "0"},
                {"switchCustom,true", "switchCustom", "true"},
        };
        for (String[] c : commands) {
            send(c[0]);
            // String.valueOf turns int, boolean and string values into text; a key not written
            // gives "null" and the failure names the command.
            assertEquals(c[0], c[2], String.valueOf(prefs("app").getAll().get(c[1])));
        }
        // The colorBg command sent -16776961, which is 0xFF0000FF, opaque blue.
        assertEquals(0xFF0000FF, ((ColorDrawable) bar().getBackground()).getColor());
        // sbWidth is a percentage of the screen width: on a 1080 px wide display, 40 gives 432 px.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels * 40 / 100, button().getLayoutParams().width);
        // behindKeyboard,true must have added FLAG_ALT_FOCUSABLE_IM to the window's flags.
        assertTrue((((WindowManager.LayoutParams) root().getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);

        // Sent under another package name, so sbWidth must stay at 40.
        send("sbWidth,90", "com.other.app");
        assertEquals(40, prefs("app").getInt("sbWidth", 0));

        send("switchOn,false");
        assertFalse(prefs("app").getBoolean("switchOn", true));
        // Switching off removes the bar window, and switching on adds one again.
        assertNull(root());
        send("switchOn,true");
        assertEquals(View.VISIBLE, bar().getVisibility());

        send("check");
        // The service answers "check" with a broadcast; the newest one sent is the reply.
        Intent reply = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("nu.taltatia.bar.is.on", reply.getAction());
        assertTrue(reply.getBooleanExtra("isOn", false));

        send("isReset");
        // isReset writes defaults back, such as -1 for swipeUpValue2 and 35 for sbWidth.
        assertEquals(-1, prefs("app").getInt("swipeUpValue2", 0));
        assertEquals(35, prefs("app").getInt("sbWidth", 0));
        assertEquals(2, prefs("app").getInt("autoHideSec", 0));
        assertEquals(4, prefs("app").getInt("landscapeValue", 0));
    }

    @Test
    public void gesturesOnTheButtonRunTheirActions() throws Exception {
        // longClickValue2 2 makes a long press open the notifications, and vibration level 5 must
        // give a 100 ms vibration.
        prefs("app").edit().putInt("longClickValue2", 2).putBoolean("isVibrate", true).putInt("vibrateInt", 5).commit();
        connect();
        tap(button());
        assertEquals(List.of(GLOBAL_ACTION_HOME), globalActions());
        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration is polled like the global actions, since it may come later.
        for (int i = 0; i < 200 && shadowOf(vibrator).getMilliseconds() == 0; i++) Thread.sleep(10);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        shadowOf(service).getGlobalActionsPerformed().clear();
        // With default settings an upward drag of 40 px performs recents.
        drag(button(), 0, -40);
        assertEquals(List.of(GLOBAL_ACTION_RECENTS), globalActions());

        shadowOf(service).getGlobalActionsPerformed().clear();
        // A down with no up, held for 1000 ms of looper time, counts as a long press.
        long down = SystemClock.uptimeMillis();
        touch(button(), MotionEvent.ACTION_DOWN, 100, 100, down);
        idle(1000);
        assertEquals(List.of(GLOBAL_ACTION_NOTIFICATIONS), globalActions());

        // Action 17 with an intent URI makes a right swipe start that activity.
        send("swipeRightValue2,17,intent:#Intent;component=com.example/.Main;end");
        drag(button(), 40, 0);
        Intent opened = null;
        // getNextStartedActivity consumes the intent, so it is polled until one appears.
        for (int i = 0; i < 200 && opened == null; i++, Thread.sleep(10)) opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.Main", opened.getComponent().getClassName());
    }

    @Test
    public void beforeTheServiceIsConnectedAGestureOnlyShowsAToast() throws Exception {
        // Created but not connected, so the gesture may only show the no-access toast.
        create();
        send("anything");
        tap(button());
        // Gives any work on another thread time to run before checking that no global action was
        // performed.
        Thread.sleep(100);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        assertEquals(app.getString(R.string.SettingsNo91AppAccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legacyActionKeysAreRemappedAndTheirAppComesFromApKeys() throws Exception {
        // swipeUpValue is read when swipeUpValue2 is absent, and action 17's app comes from the
        // shortClickValueap and shortClickValueapcl keys.
        prefs("app").edit().putInt("swipeUpValue", 5).putInt("shortClickValue2", 17)
                .putString("shortClickValueap", "com.example").putString("shortClickValueapcl", "com.example.Main").commit();
        connect();
        drag(button(), 0, -40);
        assertEquals(List.of(GLOBAL_ACTION_NOTIFICATIONS), globalActions());
        tap(button());
        Intent opened = null;
        for (int i = 0; i < 200 && opened == null; i++, Thread.sleep(10)) opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.Main", opened.getComponent().getClassName());
    }

    @Test
    public void onSideEdgesSwipesTurnWithTheBar() {
        // A HomeButton built on its own, with no service; the one-slot array holds the last
        // direction the listener saw.
        HomeButton button = new HomeButton(app, null);
        SwipeDirection[] seen = new SwipeDirection[1];
        button.setOnEventListener(new HomeButton.HomeButtonListener() {
            public void onDirection(SwipeDirection direction) { seen[0] = direction; }
            public void onDrag(int x, int y) { }
            public void onLongPress() { }
            public void onTap() { }
        });
        // On the right edge directions turn a quarter: up becomes right and right becomes down; on
        // the left, up becomes left and right becomes up.
        button.setSide(Gravity.RIGHT, false);
        drag(button, 0, -40);
        assertEquals(SwipeDirection.right, seen[0]);
        drag(button, 40, 0);
        assertEquals(SwipeDirection.down, seen[0]);
        button.setSide(Gravity.LEFT, false);
        drag(button, 0, -40);
        assertEquals(SwipeDirection.left, seen[0]);
        drag(button, 40, 0);
        assertEquals(SwipeDirection.up, seen[0]);
    }

    @Test
    public void aBarHidesAfterItsSecondsUnlessLockedAndATapShowsIt() {
        // Two seconds to hide with the bar lock off: after 3400 ms the floating bar's button is
        // gone.
        prefs("app").edit().putInt("autoHideSec", 2).putBoolean("isLockBarP", false).commit();
        connect();
        idle(3400);
        assertEquals(View.GONE, button().getVisibility());

        // A docked bar must still show at 1900 ms and be hidden by 3400 ms; a tap on its window
        // shows it again.
        docked();
        connect();
        idle(1900);
        assertEquals(View.VISIBLE, button().getVisibility());
        idle(1500);
        assertEquals(View.GONE, button().getVisibility());
        tap(root());
        assertEquals(View.VISIBLE, button().getVisibility());

        // Locking the bar keeps it visible well past its two seconds.
        send("isLockBarSet,true,true,false");
        idle(5000);
        assertEquals(View.VISIBLE, button().getVisibility());
    }

    @Test
    public void rotationMovesTheBarToItsSideAndTheKeyguardHidesIt() {
        // Landscape value 1 with the display turned to ROTATION_90 must give a vertical bar at the
        // left edge.
        prefs("app").edit().putInt("landscapeValue", 1).commit();
        connect();
        ShadowDisplay.getDefaultDisplay();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        idle(100);
        assertEquals(LinearLayout.VERTICAL, bar().getOrientation());
        assertEquals(Gravity.LEFT, ((WindowManager.LayoutParams) root().getLayoutParams()).gravity);

        // A locked keyguard with screen off hides the window; unlocked with user present shows it
        // again.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        assertEquals(View.INVISIBLE, root().getVisibility());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(10);
        assertEquals(View.VISIBLE, root().getVisibility());

        // After this setting a user-present broadcast no longer shows the window.
        send("isShowSet,true,false,true");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(10);
        assertNotEquals(View.VISIBLE, root().getVisibility());
    }

    @Test
    public void draggingTheFloatHostsBarMovesItsWindowWithTheFinger() throws Exception {
        connect();
        // Only the float host's package gets a FloatPositioner from loadSettings.
        Field floatConfig = NavigationBarService.class.getDeclaredField("floatConfig");
        // Set through reflection on the private field, since only loadSettings would set it
        // otherwise.
        floatConfig.setAccessible(true);
        floatConfig.set(service, new FloatPositioner());
        // The same LayoutParams object is read after the move, so the service must change it in
        // place.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root().getLayoutParams();
        int x = params.x, y = params.y;
        long down = SystemClock.uptimeMillis();
        touch(root(), MotionEvent.ACTION_DOWN, 100, 100, down);
        touch(root(), MotionEvent.ACTION_MOVE, 130, 100, down);
        // A 30 px move along x shifts the window 30 px right and leaves y as it was.
        assertEquals(x + 30, params.x);
        assertEquals(y, params.y);
    }

    @Test
    public void theStatusNotificationNeedsNotificationAccessAndTheOverlayOneComesOnce() {
        // Cleared preferences and no overlay permission must post notification 557 on connect.
        prefs("app").edit().clear().commit();
        ShadowSettings.setCanDrawOverlays(false);
        connect();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(manager).getNotification(557));
        send("isShowNoti,true");
        // Without POST_NOTIFICATIONS the status notification 556 is not posted.
        assertNull(shadowOf(manager).getNotification(556));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        send("isShowNoti,true");
        // A tap on it asks the service to switch the bar off.
        Intent tap = shadowOf(shadowOf(manager).getNotification(556).contentIntent).getSavedIntent();
        assertEquals("nu.taltatia.one.OFF", tap.getAction());
        assertEquals(NavigationBarService.class.getName(), tap.getComponent().getClassName());
        send("isShowNoti,false");
        // isShowNoti,false must cancel notification 556.
        assertNull(shadowOf(manager).getNotification(556));
    }

    @Test
    public void startCommandsSwitchTheBarOnlyWithNotificationAccess() {
        connect();
        // Without POST_NOTIFICATIONS the OFF command leaves switchOn true and shows a toast.
        service.onStartCommand(new Intent("nu.taltatia.one.OFF"), 0, 1);
        assertTrue(prefs("app").getBoolean("switchOn", true));
        assertEquals(app.getString(R.string.SettingsNoNotiPermission), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission OFF and ON switch the bar; each call gets its own start id.
        service.onStartCommand(new Intent("nu.taltatia.one.OFF"), 0, 2);
        assertFalse(prefs("app").getBoolean("switchOn", true));
        service.onStartCommand(new Intent("nu.taltatia.one.ON"), 0, 3);
        assertTrue(prefs("app").getBoolean("switchOn", false));

        send("isShowNoti,true");
        // The bought broadcast must remove notification 556 that isShowNoti,true posted.
        service.onStartCommand(new Intent("nu.taltatia.bar.pro.bought"), 0, 4);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(556));
    }
}
