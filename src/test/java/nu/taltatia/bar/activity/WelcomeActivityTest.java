/*
 * Tests WelcomeActivity's setup flow. It covers: first launch storing its setup flags and
 * measuring the system bar; the accessibility step and its watcher service; the overlay step and
 * its watcher; the forward to the splash screen; and the how-to page. State is set up through the
 * enabled-services setting and the overlay permission shadow, then the activity is launched and
 * the looper is idled 500 ms. Tests read the result from the fragment in R.id.frameLayout, from
 * started activities and services, and from shared preferences. The watcher services are built
 * separately, and the test checks whether they stop themselves as the virtual clock runs.
 */
package nu.taltatia.bar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import app.settings.AccessibilityFragment;
import app.settings.EmptyFragment;
import app.settings.OverlayPermissionFragment;
import nu.ixvolin.mylibrary.activity.NewSplashScreenLayoutAdmobActivity;
import nu.taltatia.bar.R;
import nu.taltatia.bar.service.CheckOverAppService;
import nu.taltatia.bar.service.CheckPermissionService;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The enabled-services entry for the app's navigation bar service, in package/class form.
     */
    private static final String SERVICE = "nu.taltatia.bar/nu.taltatia.bar.service.NavigationBarService";
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void enableAccessibility(boolean on) {
        // Another service always comes first in the colon-separated list. The app must therefore
        // find its own entry within a list, not match the whole setting.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, on ? "com.other/.Service:" + SERVICE : "com.other/.Service");
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ActivityController<WelcomeActivity> launch(Intent intent) {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        idle(500);
        return controller;
    }

    private ActivityController<WelcomeActivity> launch() {
        // Launches with the package's launcher intent, as the home screen would.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static Fragment shown(ActivityController<WelcomeActivity> welcome) {
        return welcome.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    @Test
    public void theFirstLaunchStoresTheSetupAndMeasuresTheSystemBarOnSoftKeyDevices() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int screenHeight = app.getResources().getDisplayMetrics().heightPixels;
        // The display is made 126 px shorter than the screen, and the window is set to full width
        // (-1 is MATCH_PARENT) with the same reduced height, placed at the top. This leaves the
        // gap the activity must measure.
        display.setHeight(screenHeight - 126);
        enableAccessibility(false);
        // The system's navigation bar takes the bottom 126 px: the app's window ends above it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only create() runs first, so the window's size and gravity are set before the activity
        // is laid out.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).create();
        welcome.get().getWindow().setLayout(-1, screenHeight - 126);
        welcome.get().getWindow().setGravity(android.view.Gravity.TOP);
        welcome.start().resume().visible();
        idle(500);
        assertTrue(prefs("app").getBoolean("isSetForAndroid12Plus", false));
        assertTrue(prefs("test").getBoolean("hasSoftKey", false));
        // The measured gap is the 126 px that was removed.
        assertEquals(126, prefs("test").getInt("h", 0));
    }

    @Test
    public void withTheServiceOffTheAccessibilityStepsShowUntilTheUserEnablesIt() throws Exception {
        enableAccessibility(false);
        ActivityController<WelcomeActivity> welcome = launch();
        assertTrue(shown(welcome) instanceof AccessibilityFragment);
        // The accessibility step starts its watcher service.
        assertEquals(CheckPermissionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Waits at most 100 rounds for R.id.step_image3's drawable to appear. The real sleep lets
        // work outside the main looper progress, and the idle runs what that work posts back.
        for (int i = 0; i < 100 && ((ImageView) welcome.get().findViewById(R.id.step_image3)).getDrawable() == null; i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertNotNull(((ImageView) welcome.get().findViewById(R.id.step_image3)).getDrawable());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.accessibility_dialog_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        welcome.get().findViewById(R.id.main_button).performClick();
        Intent settings = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());
        // The settings intent carries SERVICE inside its :settings:show_fragment_args bundle.
        assertEquals(SERVICE, settings.getBundleExtra(":settings:show_fragment_args").getString(":settings:fragment_args_key"));

        ShadowAlertDialog.reset();
        launch();
        // A second launch shows no dialog, so the accessibility dialog appears only once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The watcher is started as the system would start it, with flags 0 and start id 1.
        ServiceController<CheckPermissionService> watcher = Robolectric.buildService(CheckPermissionService.class).create().startCommand(0, 1);
        idle(3000);
        assertFalse(shadowOf(watcher.get()).isStoppedBySelf());
        enableAccessibility(true);
        idle(1000);
        // Within a second of the service being enabled, the watcher stops itself and reopens
        // WelcomeActivity.
        assertTrue(shadowOf(watcher.get()).isStoppedBySelf());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWatcherGivesUpAfterABoundedWait() {
        ServiceController<CheckPermissionService> watcher = Robolectric.buildService(CheckPermissionService.class).create().startCommand(0, 1);
        // The watcher is still running at 119 s, stops itself by 121 s, and starts nothing, since
        // the permission never came.
        idle(119_000);
        assertFalse(shadowOf(watcher.get()).isStoppedBySelf());
        idle(2000);
        assertTrue(shadowOf(watcher.get()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutTheOverlayPermissionItsStepsShowAndItsWatcherWaitsForIt() {
        enableAccessibility(true);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<WelcomeActivity> welcome = launch();
        assertTrue(shown(welcome) instanceof OverlayPermissionFragment);
        assertEquals(CheckOverAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        welcome.get().findViewById(R.id.main_button).performClick();
        Intent settings = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The overlay settings intent is aimed at this app's package.
        assertEquals("package:nu.taltatia.bar", settings.getDataString());

        ServiceController<CheckOverAppService> watcher = Robolectric.buildService(CheckOverAppService.class).create().startCommand(0, 1);
        idle(2000);
        assertFalse(shadowOf(watcher.get()).isStoppedBySelf());
        ShadowSettings.setCanDrawOverlays(true);
        idle(1000);
        // Within a second of the overlay permission being granted, the watcher stops and reopens
        // WelcomeActivity.
        assertTrue(shadowOf(watcher.get()).isStoppedBySelf());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withEverythingGrantedTheSplashLeadsToTheMainScreen() throws Exception {
        enableAccessibility(true);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<WelcomeActivity> welcome = launch();
        Intent splash = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(NewSplashScreenLayoutAdmobActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(R.layout.layout, splash.getIntExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_LAYOUT_ID, 0));
        assertEquals(app.getString(R.string.TEST_AD_APP_OPEN_SPLASH), splash.getStringExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_AD_UNIT_ID));
        // The splash receives the main screen as an intent URI, which is parsed back here to check
        // its target.
        assertEquals(MainActivity.class.getName(), Intent.parseUri(splash.getStringExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_NEXT_INTENT_URI), 0).getComponent().getClassName());
        assertTrue(welcome.get().isFinishing());
    }

    @Test
    public void howToUseWithoutSoftKeysShowsAnEmptyPageAndBackOpensTheMainScreen() {
        enableAccessibility(true);
        // The showHowto extra opens the how-to page. On this device it is empty, and back then
        // goes to the main screen.
        ActivityController<WelcomeActivity> welcome = launch(new Intent(app, WelcomeActivity.class).putExtra("showHowto", true));
        assertTrue(shown(welcome) instanceof EmptyFragment);
        welcome.get().onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
