/*
 * Runs the main screen. onCreate starts the ads SDK and opens the "app" preferences before
 * building the views, so setupViews can read the saved switch state. The switch is kept in step
 * from two sides. User toggles are saved and announced through accessibility events. Broadcasts
 * received between onResume and onPause set the switch in code, with a tag that makes the listener
 * skip saving. At most one interstitial ad is held at a time: it is loaded at startup, retried on
 * failure, shown on tab selection once the interval check passes, and reloaded after it is
 * dismissed or fails to show.
 */
package nu.taltatia.bar.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import adapter.AttrPagerAdapter;
import helper.AdStateUtil;
import nu.taltatia.bar.R;
import util.AdUtil;
import util.DeviceAdminUtil;

/**
 * Main screen with a banner, a tabbed pager and an on/off switch. The switch state is stored under
 * "switchOn" in the "app" preferences and is also updated by "nu.taltatia.bar.is.on" broadcasts.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Holds the ad that has finished loading; it is null while a load is pending and right after
     * an ad is shown, which is what stops showInterstitialAd.
     */
    private InterstitialAd interstitialAd;
    private SharedPreferences preferences;
    private SwitchCompat switchView;
    /**
     * Guards both directions, since registering twice would add a duplicate registration and
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the "isOn" extra counts as on.
            boolean isOn = intent.getBooleanExtra("isOn", true);
            setSwitchChecked(isOn);
        }
    };

    /**
     * Called from onResume, so the receiver is live only while the screen is resumed.
     */
    private void registerStateReceiver() {
        if (receiverRegistered) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver must state whether other apps may reach it; older
            // versions take no flag.
            registerReceiver(stateReceiver, new IntentFilter("nu.taltatia.bar.is.on"), RECEIVER_EXPORTED);
        } else {
            registerReceiver(stateReceiver, new IntentFilter("nu.taltatia.bar.is.on"));
        }
        receiverRegistered = true;
    }

    private void unregisterStateReceiver() {
        if (!receiverRegistered) {
            return;
        }
        unregisterReceiver(stateReceiver);
        receiverRegistered = false;
    }

    private void setSwitchChecked(boolean checked) {
        // Returning when the state is unchanged matters: setChecked would then fire no listener,
        // so the tag set below would never be cleared and would swallow the user's next real
        // toggle.
        if (switchView == null || checked == switchView.isChecked()) {
            return;
        }
        // The tag makes the change listener skip this programmatic change
        switchView.setTag(true);
        switchView.setChecked(checked);
    }

    private void announceSwitchState() {
        if (switchView != null) {// reports the state through an accessibility announcement event
            // The announcement carries the fixed description "check", not the switch state.
            switchView.setContentDescription("check");
            switchView.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        }
    }

    private void setupViews() {
        FrameLayout bannerLayout = findViewById(R.id.bannerLayout);
        try {
            AdUtil.showBanner(bannerLayout, getString(R.string.TEST_AD_BANNER_MAIN), getWindowManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ad loading starts before the pager exists, so an ad may already be ready by the time the
        // first tab change happens.
        loadInterstitialAd();
        ViewPager viewPager = findViewById(R.id.viewPager);
        if (viewPager != null) {
            viewPager.setOffscreenPageLimit(0);
            viewPager.setAdapter(new AttrPagerAdapter(getSupportFragmentManager()));
            TabLayout tabLayout = findViewById(R.id.tabLayout);
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                       // Every tab change tries to show an ad; showInterstitialAd decides whether
                       // one actually appears.
                       showInterstitialAd();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
            }
        }
        switchView = findViewById(R.id.switchView);
        try {
            switchView.setThumbResource(R.drawable.switch_thumb_selector);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            switchView.setTrackResource(R.drawable.switch_track_selector);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On first run, with nothing stored, the switch starts on.
        boolean switchOn = preferences.getBoolean("switchOn", true);
        // The saved state is applied before the listener is attached, so restoring it neither
        // writes preferences nor sends an announcement.
        switchView.setChecked(switchOn);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A tag of true marks a change made in code by setSwitchChecked; it is cleared
                // here so only that one change is skipped.
                if (switchView.getTag() != null && (boolean) switchView.getTag()) {
                    switchView.setTag(null);
                } else {
                    preferences.edit().putBoolean("switchOn", isChecked).apply();
                    // User changes are announced as "switchOn," followed by the new value, for
                    // example "switchOn,false".
                    switchView.setContentDescription("switchOn," + isChecked);
                    switchView.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                }
            }
        });
        // Both the launch intent and the stored "isReset" flag must be true. Clearing the flag in
        // the delayed task makes the "isReset" announcement happen only once even if the same
        // intent is delivered again.
        if (getIntent() != null && getIntent().getBooleanExtra("isReset", false) && preferences.getBoolean("isReset", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchView.setContentDescription("isReset");
                    switchView.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    preferences.edit().putBoolean("isReset", false).apply();
                }
            }, 600);
        }
    }

    private void loadInterstitialAd() {
        // Clearing the reference first means an older ad can't be shown while the new one loads.
        interstitialAd = null;
        AdUtil.loadInterstitial(this, getString(R.string.TEST_AD_INTERSTITIAL_MAIN), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // Each failure schedules another load after 2000 ms, until the screen is gone.
                super.onAdFailedToLoad(error);
                // Retry loading after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            loadInterstitialAd();
                        }
                    }
                }, 2000);
            }
        });
    }

    public void showInterstitialAd() {
        // This local shadows the field: the interval check and the "last_millis" timestamp use the
        // default preferences, not the "app" file.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The interval passed is 1000 * 60 = 60000 ms, one minute.
        if (interstitialAd != null && AdUtil.isIntervalElapsed(preferences, false, 1000 * 60)) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    interstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    super.onAdFailedToShowFullScreenContent(error);
                    loadInterstitialAd();
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }
            });
            // The reference is dropped right after showing, so one ad is never shown twice.
            // The dismissed and failed-to-show callbacks start the next load.
            interstitialAd.show(this);
            // The ad object remains the receiver of the callbacks set above even after the field
            // is cleared.
            interstitialAd = null;
            Calendar calendar = Calendar.getInstance();
            // The show time goes into the same default preferences passed to the interval check
            // above.
            preferences.edit().putLong("last_millis", calendar.getTimeInMillis()).apply();
        }
    }

    public void doNothing() {
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored entirely while AdStateUtil reports an ad on screen.
        if (!AdStateUtil.isAdShowing(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MobileAds.initialize(getApplicationContext());
        // This must precede setupViews, which reads the switch state from these preferences.
        preferences = getSharedPreferences("app", Context.MODE_PRIVATE);
        setupViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterStateReceiver();
    }

    @Override
    protected void onResume() {
        // When the accessibility service is not enabled, WelcomeActivity opens on top, but this
        // activity still finishes resuming.
        if (!DeviceAdminUtil.isEnabled(this, getPackageName())) {
            startActivity(new Intent(this, WelcomeActivity.class));
        }
        // Unregistering first is a no-op under the flag guard when onPause already ran, and
        // otherwise ensures the receiver is registered exactly once.
        unregisterStateReceiver();
        registerStateReceiver();
        announceSwitchState();
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The state is announced again whenever the window regains focus, such as after a dialog
        // or an ad closes.
        if (hasFocus) {
            announceSwitchState();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
