/*
 * Chooses the first setup step to show at launch. A how-to screen appears when the intent asks for
 * it and the device has no soft keys. An overlay-permission screen appears on Android 12 and later
 * when drawing over other apps is not allowed. An accessibility screen appears when
 * DeviceAdminUtil reports the feature off. Otherwise it hands off to a splash activity that opens
 * MainActivity. On devices with soft keys it also measures, once, the gap between the navBar view
 * and the screen edge and stores it as "h" in the "test" preferences. Back from the how-to screen
 * restarts MainActivity in a fresh task.
 */
package nu.taltatia.bar.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.AccessibilityFragment;
import app.settings.EmptyFragment;
import app.settings.OverlayPermissionFragment;
import nu.ixvolin.mylibrary.activity.NewSplashScreenLayoutAdmobActivity;
import nu.taltatia.bar.R;
import util.DeviceAdminUtil;
import util.DimenUtil;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        try {
            // CLEAR_TASK removes every activity in the task, this one included, so MainActivity
            // becomes the only screen; any exception is ignored and the normal back handling still
            // runs.
            if (getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof EmptyFragment) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        SharedPreferences preferences = getSharedPreferences("app", MODE_PRIVATE);
        // Written as true on every creation of this screen.
        preferences.edit().putBoolean("isSetForAndroid12Plus", true).apply();
        SharedPreferences testPreferences = getSharedPreferences("test", MODE_PRIVATE);
        // Soft-key detection runs only the first time; later launches reuse the cached result.
        if (!testPreferences.contains("hasSoftKey")) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            testPreferences.edit().putBoolean("hasSoftKey", DimenUtil.hasSoftKeys(windowManager)).apply();
        }
        // The listener is added only while no "h" value is stored, so once a value is saved later
        // launches skip the measurement.
        if (testPreferences.getBoolean("hasSoftKey", false) && !testPreferences.contains("h")) {
            findViewById(R.id.navBar).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] location = new int[2];
                    View navBar = findViewById(R.id.navBar);
                    navBar.getLocationOnScreen(location);
                    // screen height minus navBar height minus navBar y (the top edge of the navBar)
                    WindowManager windowManager = getWindowManager();
                    Display display = windowManager.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getRealMetrics(metrics);
                    int screenHeight = metrics.heightPixels;
                    // Example: a 2400 px screen with a 100 px navBar whose top sits at y = 2156
                    // gives h = 2400 - 100 - 2156 = 144.
                    int h = screenHeight - navBar.getHeight() - location[1];
                    if (h <= 0) {
                        int rotation = display.getRotation();
                        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {// this is for landscape mode only
                            int screenWidth = metrics.widthPixels;
                            // Example: a 2400 px wide landscape screen with a 200 px wide navBar
                            // at x = 2100 gives h = 2400 - 200 - 2100 = 100.
                            h = screenWidth - navBar.getWidth() - location[0];
                        }
                    }
                    // Only values from 6 to 799 px are stored; a navBar flush with the edge gives
                    // 0 or less and is dropped.
                    if (h > 5 && h < 800) {
                        testPreferences.edit().putInt("h", h).apply();
                    }
                }
            });
        }
        // The how-to screen needs both the "showHowto" extra and no soft keys; otherwise the setup
        // checks below run.
        if (getIntent().getBooleanExtra("showHowto", false) && !testPreferences.getBoolean("hasSoftKey", false)) {
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, new EmptyFragment()).commit();
        } else if (DeviceAdminUtil.isEnabled(this, this.getPackageName())) {
            // The overlay permission is asked for only on Android 12 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Settings.canDrawOverlays(this)) {
                getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, new OverlayPermissionFragment()).commit();
            } else {
                Intent intent = new Intent(this, NewSplashScreenLayoutAdmobActivity.class);
                intent.putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_LAYOUT_ID, R.layout.layout);
                // The next screen is passed as a URI string from toUri(0), which the splash
                // activity is expected to turn back into an Intent.
                intent.putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_NEXT_INTENT_URI, new Intent(this, MainActivity.class).toUri(0));
                intent.putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_AD_UNIT_ID, getString(R.string.TEST_AD_APP_OPEN_SPLASH));
                startActivity(intent);
                // Finishing here keeps the back button from returning to this screen after the
                // splash.
                this.finish();
            }
        } else {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out).add(R.id.frameLayout, new AccessibilityFragment()).commit();
        }
    }
}
