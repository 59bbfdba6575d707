/*
 * Drives the app the way the class comment describes. The sequence is: write the accessibility and
 * overlay state; optionally create and connect the service; then follow each activity start in
 * turn, taking a screenshot and passing on announcements after each one. Shared counters tie the
 * steps together. delivered marks how many sent accessibility events have already been handled.
 * shot numbers the PNG files so they sort in the order the screens were taken. service stays null
 * unless the run begins in the enabled state, and while it is null announcements are counted but
 * never passed on.
 */
package nu.taltatia.bar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import nu.taltatia.bar.service.NavigationBarService;

/**
 * Starts the app as a user would, with Robolectric as its host: the launcher intent, the activities
 * each one starts, the accessibility service once enabled, and the announcements the screens send.
 * Prints each step and writes a PNG of each screen to target/screens/, on a phone's screen (360 x
 * 740 dp, xxhdpi). Not part of the test run: see the README for the command and its options
 * (-Dstate=enabled, -Dannounce="key,value;...").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccessibilityManager accessibility = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
    private final File screens = new File("target/screens");
    private NavigationBarService service;
    /**
     * The index of the first sent accessibility event deliver() has not yet looked at. It only
     * grows, so no event is ever handed over twice.
     */
    private int delivered = 0;
    /**
     * Incremented before each file is named, so the first file is 01-*.png.
     */
    private int shot = 0;
    /** Kept here, since SharedPreferences holds its listeners weakly. */
    private final List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new java.util.ArrayList<>();

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void step(String what) {
        System.out.println("[app] " + what);
    }

    private void watchPreferences(String name) {
        SharedPreferences.OnSharedPreferenceChangeListener listener =
                (SharedPreferences prefs, String key) -> step("preference written: " + name + "/" + key + " = " + prefs.getAll().get(key));
        listeners.add(listener);
        app.getSharedPreferences(name, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
    }

    private void png(View view, String name, int width, int height) throws Exception {
        // A window that was never laid out (the bar overlay, or a dialog) has width 0. It is
        // measured with AT_MOST against the given bounds and then placed at the origin.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Bitmap.createBitmap rejects zero sizes, so each side is at least 1 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A dark backdrop makes areas the view leaves transparent visible in the image.
        canvas.drawColor(Color.DKGRAY);
        view.draw(canvas);
        // For example, the third screenshot taken, with the name bar, is written as 03-bar.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        step("screen written: " + file);
    }

    private void screen(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        png(decor, name, decor.getWidth(), decor.getHeight());
        // The latest dialog may belong to an earlier screen, so it is only drawn while it is still
        // showing, within this activity's window size.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            png(dialog.getWindow().getDecorView(), name + "-dialog", decor.getWidth(), decor.getHeight());
        }
    }

    /** Hands the service every announcement the app sent since the last call, as Android does. */
    private void deliver() {
        List<AccessibilityEvent> sent = shadowOf(accessibility).getSentAccessibilityEvents();
        // Every sent event moves the index forward, but only announcements reach the service.
        // Events sent before a service exists are therefore skipped for good.
        for (; delivered < sent.size(); delivered++) {
            AccessibilityEvent event = sent.get(delivered);
            if (service != null && event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                step("announcement delivered: " + event.getContentDescription());
                service.onAccessibilityEvent(event);
            }
        }
    }

    private View barWindow() {
        // Scans from the most recently added window backwards, so the newest window holding
        // R.id.bar wins. It returns null when there is none.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).findViewById(R.id.bar) != null) return windows.get(i);
        }
        return null;
    }

    private void barScreen(String name) throws Exception {
        View bar = barWindow();
        if (bar != null) {
            // The bar is measured against the full display in pixels, because its window gives it
            // no size of its own.
            int width = app.getResources().getDisplayMetrics().widthPixels;
            png(bar, name, width, app.getResources().getDisplayMetrics().heightPixels);
        }
    }

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        // Only the exact value enabled selects the enabled state; any other value, or none, means
        // a fresh install.
        boolean enabled = "enabled".equals(System.getProperty("state"));
        step("state: " + (enabled ? "service enabled and overlay allowed" : "fresh install, accessibility service off"));
        // The accessibility manager is on in both states. Only the enabled-services setting below
        // decides whether this app's service counts as on.
        shadowOf(accessibility).setEnabled(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                enabled ? app.getPackageName() + "/" + NavigationBarService.class.getName() : "");
        ShadowSettings.setCanDrawOverlays(enabled);
        for (String name : new String[] {"app", "app2", "test"}) watchPreferences(name);

        if (enabled) {
            service = Robolectric.buildService(NavigationBarService.class).create().get();
            Method connect = NavigationBarService.class.getDeclaredMethod("onServiceConnected");
            connect.setAccessible(true);
            // Building the service does not call onServiceConnected, and the method is protected
            // in AccessibilityService, so it is invoked by reflection to add the bar window.
            connect.invoke(service);
            step("service connected; window added: " + barWindow());
            barScreen("bar");
        }

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Keeps following starts while they target this app's own package. A start into another
        // app, such as a system settings screen, ends the walk.
        while (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs the lifecycle up to visible. Window focus is then given as a shown
            // activity receives it, and the idle lets delayed posts run before the screenshot.
            activity = Robolectric.buildActivity(type, next).setup().windowFocusChanged(true).get();
            idle(500);
            Fragment fragment = activity instanceof FragmentActivity
                    ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frameLayout) : null;
            step("activity shown: " + type.getSimpleName() + (fragment != null ? ", fragment: " + fragment.getClass().getSimpleName() : ""));
            screen(activity, type.getSimpleName());
            deliver();
            // This consumes the start, so each started intent is followed only once.
            next = shadowOf(activity).getNextStartedActivity();
            if (next != null) step("activity started: " + next.getComponent());
            // An activity that restarts itself would otherwise loop forever, so the walk stops
            // there.
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getClass().getName())) break;
        }

        // Tabs exist only on the last screen reached if it has R.id.tabLayout. Tab 1 is captured
        // as the gestures screen.
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        if (tabs != null) {
            tabs.getTabAt(1).select();
            idle(500);
            step("tab shown: " + tabs.getTabAt(1).getText());
            screen(activity, "MainActivity-gestures");
            deliver();
        }

        String announce = System.getProperty("announce", "");
        // The property is split on semicolons and each command is trimmed. For example, a,b; c
        // sends the announcements a,b and then c, and an empty property sends none.
        for (String command : announce.isEmpty() ? new String[0] : announce.split(";")) {
            View view = activity.getWindow().getDecorView();
            view.setContentDescription(command.trim());
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            // The short idle lets the app react to the sent announcement before it is passed to
            // the service.
            idle(100);
            deliver();
        }
        if (service != null) {
            // Waits for the service's reaction to the announcements, then captures the bar again
            // for comparison with the first capture.
            idle(500);
            barScreen("bar-after");
        }
        step("done");
    }
}
