/*
 * Draws a gesture bar as an accessibility overlay window and turns touches on it into actions run
 * by ActionRunner. Settings arrive as comma-separated announcement events from the host package.
 * Each one is applied to a field, saved in the "app" preferences and often followed by a rebuild
 * of the bar window. rebuildBar recreates the overlay root and sizes it from navBarHeight (a
 * docked layout when above zero, a smaller bar otherwise) and the rotation. It also adds a thin
 * trigger window whose layout or inset callbacks report whether system bars are hidden. Visibility
 * then flows through shouldShowBar, isStayVisible, setBarVisible and scheduleAutoHide, which share
 * navHidden, rotation and the show and lock flags.
 */
package nu.taltatia.bar.service;

import barlayout.BarLayoutHelper;

import notification.NotificationFactory;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.Animator;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import nu.taltatia.bar.HomeButton;
import nu.taltatia.bar.R;

import action.ActionRunner;

import app.attr.FloatPositioner;
import app.attr.IconResolver;
import app.attr.SwipeDirection;
import app.attr.SwipeGestureListener;

import permission.NotificationAccess;

import util.DimenUtil;

/**
 * Acts as the touch listener of every rebuilt root view and as the layout-change listener of the
 * trigger view in the non-docked layout. Both callbacks read and write the shared fields below.
 */
public class NavigationBarService extends AccessibilityService implements View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * Started on a fresh thread by vibrate(). It reads vibrateLevel when it runs, so a level set
     * just before the call is the one used. Levels outside 0..7 fall through to the 50 ms branch,
     * and any exception or error from the vibrator is dropped.
     */
    private final Runnable vibrateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    int len;
                    switch (vibrateLevel) {
                        default:
                        case 4: // 50ms
                            len = 50;
                            break;
                        case 3: // 35ms
                            len = 35;
                            break;
                        case 2: // 15ms
                            len = 15;
                            break;
                        case 1: // 7ms
                            len = 7;
                            break;
                        case 0: // 1ms
                            len = 1;
                            break;
                        case 5: // 100ms
                            len = 100;
                            break;
                        case 6: // 150ms
                            len = 150;
                            break;
                        case 7: // 200ms
                            len = 200;
                            break;
                    }
                    // From Android O a one-shot VibrationEffect at default amplitude is used;
                    // older versions take the duration-only overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(len, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(len);
                    }
                }
            } catch (Exception | Error e) {
            }
        }
    };

    private HomeButton homeButton;
    private View btnLayout;
    /**
     * Kept in scaled form: the "sbHeight" percentage times 32 / 100, so 100 gives 32 and the
     * docked default 70 gives 22 (22.4 truncated). It is treated as dp when converted to pixels.
     */
    private int barHeight = 32;
    /**
     * Pixel offset from the "sbYPos" preference, computed as dpToPx((sbYPos - 10) * 2), so the
     * default 10 gives 0. In the docked layout rebuildBar overwrites it with 0 or -navBarHeight,
     * depending on the API level.
     */
    private int barYOffset = 0;
    /**
     * Raw length setting that FloatPositioner.widthToPixels converts to pixels. The default is 50,
     * or 35 when docked.
     */
    private int barWidth = 50;
    /**
     * Loaded once in onServiceConnected. Any value above zero selects the docked layout in every
     * sizing, offset and visibility decision.
     */
    private int navBarHeight = 0; // original navigation bar height
    private boolean vibrateEnabled = false;
    /**
     * Index 0..7 into the durations chosen in vibrateRunnable.
     */
    private int vibrateLevel = 4;
    private int landscapeMode = 2; // 1: show on left in landscape mode, 2: right, 4: follow
    /**
     * Picks the thickness of the collapsed touch strip in getTouchSize: 2 gives 16, 3 gives 24 and
     * anything else 8.
     */
    private int sensitivityLevel = 1;
    private int autoHideSeconds = 0; // 0: off, otherwise seconds
    private boolean showInPortrait = true;
    private boolean showInLandscape = true;
    private boolean showInFullscreen = true;
    private boolean lockBarPortrait = false;
    private boolean lockBarLandscape = false;
    private boolean lockBarFullscreen = false;
    private boolean switchOn = true;
    private int bgColor = Color.argb(85, 0, 0, 0);
    private int btnColor = Color.WHITE;
    /**
     * Real display length along the natural height, in pixels. It is heightPixels at rotation 0 or
     * 180 and widthPixels at 90 or 270, so the same edge is measured either way. It stays -1 until
     * the first rebuild, and onLayoutChange compares the trigger's bottom against it.
     */
    private int screenSize = -1;
    /**
     * Action codes handed to ActionRunner. Codes 17 and 24 also use a saved intent string chosen
     * by gesture position (see performAction).
     */
    private int swipeLeftAction = -3, longClickAction = 1, swipeUpAction = -1, swipeDownAction = 1, swipeRightAction = 1, shortClickAction = -2;
    /**
     * Icon indexes that IconResolver turns into drawables. The reset command writes the defaults
     * 0, 100 and 200 back.
     */
    private int backIconIndex = 0, homeIconIndex = 100, recentIconIndex = 200;
    /**
     * setBarVisible picks the extra shrink of the hide animation from these by bar orientation.
     * updateLayoutSize keeps a full-length window for the collapsed strip when the matching value
     * is 0.
     */
    private int vSwipeUpAction, hSwipeUpAction; // 0: slide only, 1: shrink toward top/left, 2: shrink toward bottom/right

    /**
     * True when system bars are judged hidden, that is fullscreen. It is set by onLayoutChange or
     * applyNavVisibility and makes shouldShowBar and isStayVisible use the fullscreen choices.
     */
    private boolean navHidden = false;
    private GestureDetector gestureDetector;
    private ViewGroup navRoot;
    private View triggerView;
    /**
     * touchActive is set on ACTION_DOWN on the root view and cleared once a swipe or tap there has
     * been handled. The swipe callback ignores gestures while it is false.
     */
    private boolean touchActive = false, swipeHandled = false;
    /**
     * Created lazily by pauseLayoutUpdates, bound to the looper of the thread that first calls it.
     */
    private Handler delayHandler;
    /**
     * Created on the main looper by scheduleAutoHide on first use and null until then, hence the
     * null checks before every removeCallbacks.
     */
    private Handler hideHandler;
    /**
     * Set while the hide animation runs. During that time setBarVisible ignores both show and hide
     * requests, and hideAnimatorListener clears the flag after resetting the bar.
     */
    private boolean animatingHide = false;
    /**
     * Guards unregisterReceiver, which throws when the receiver is not registered.
     */
    private boolean isReceiverRegistered, isReverseBtn = false;
    /**
     * Non-null only when the host package resource matches one particular value (see
     * loadSettings). Then the bar can be dragged, side mode comes from its vertical flag, and the
     * display listener is left unregistered.
     */
    private FloatPositioner floatConfig = null;
    /**
     * Only announcement events from this package are parsed as commands. The "check" reply
     * broadcast is also restricted to it.
     */
    private String hostPackage;

    /**
     * Posted by scheduleAutoHide after autoHideSeconds. setBarVisible(false) still does nothing
     * when a lock choice applies at that moment.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                setBarVisible(false);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Rotation used for the current layout, set in rebuildBar. The display listener rebuilds only
     * when the live rotation differs from it.
     */
    private int rotation = Surface.ROTATION_0;
    /**
     * Updated only by the display listener. The screen receiver keeps the root invisible while it
     * equals STATE_DOZE.
     */
    private int displayState = 0; // 1: off, 2: On, 3: Doze, 4: Doze suspend(display off)

    /**
     * While false, onAccessibilityEvent does not recreate a missing bar window. pauseLayoutUpdates
     * clears it for two seconds around commands that rebuild the bar themselves.
     */
    private boolean layoutEnabled = true;
    private final Runnable enableLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            layoutEnabled = true;
        }
    };

    /**
     * Finishes a hide. It hides the button, clears the background, undoes translation and scale,
     * and shrinks the bar to a touch strip. If a lock choice applies by then, the bar is shown
     * again at once.
     */
    private final Animator.AnimatorListener hideAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // reset
            homeButton.setVisibility(View.GONE);
            if (navRoot != null) {
                LinearLayout navBar = navRoot.findViewById(R.id.bar);
                if (navBar != null) {
                    setLayoutBackground(navBar, Color.TRANSPARENT);
                    navBar.setTranslationY(0);
                    navBar.setTranslationX(0);
                    navBar.setScaleY(1);
                    navBar.setScaleX(1);
                    // Takes the smaller of barHeight and the touch size. For example, sensitivity
                    // 1 gives 8 and barHeight 32, so the strip is 8; the strip is never thicker
                    // than the full bar.
                    int touchSize = getTouchSize();
                    updateLayoutSize(barHeight < touchSize ? barHeight : touchSize);
                    animatingHide = false;
                }
            }
            if (isStayVisible()) {
                setBarVisible(true);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    /**
     * Registered only when floatConfig is null. A change while no root is attached rebuilds it.
     * Otherwise it records the display state, hides the root on doze, and rebuilds when the
     * rotation differs from the one used for the layout.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // A missing or detached root is rebuilt first, and the state and rotation checks are
            // skipped for this change.
            if (navRoot == null || navRoot.getWindowToken() == null) {
                rebuildBar(isReverseBtn);
                return;
            }
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                displayState = display.getState();
                if (navRoot != null) {
                    if (displayState == Display.STATE_DOZE) {
                        navRoot.setVisibility(View.INVISIBLE);
                    }
                }
                int newRotation = display.getRotation();
                if (rotation != newRotation) {
                    rebuildBar(isReverseBtn);
                }
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }
    };
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (intent.getAction() == null) {
                return;
            }
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // A missing KeyguardManager counts as unlocked.
            boolean unlocked = keyguardManager == null || !keyguardManager.isKeyguardLocked();
            if (navRoot != null) {
                // Visible only when unlocked, not dozing and shown by the show choices. The action
                // itself is not inspected.
                navRoot.setVisibility((unlocked && displayState != Display.STATE_DOZE && shouldShowBar()) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    /**
     * Doubles as the command channel. Every event may first recreate a missing bar window. A
     * TYPE_ANNOUNCEMENT event from hostPackage then carries a comma-separated command in its
     * content description, such as "sbHeight,70". The first field picks the case and the rest are
     * its arguments; most cases save their value to the "app" preferences with apply().
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Runs for events of any type, so ordinary accessibility traffic re-adds a removed bar. It
        // does not run while pauseLayoutUpdates is in effect.
        if (layoutEnabled && (navRoot == null || navRoot.getWindowToken() == null)) {
            rebuildBar(isReverseBtn);
        }

        if (event == null) return;
        if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
            if (event.getPackageName() != null && event.getPackageName().equals(hostPackage)) {
                final CharSequence description = event.getContentDescription();
                if (description != null) {
                    // Each case reads fixed positions of this array, so the sender must supply
                    // every field the case uses.
                    String[] instructions = description.toString().split(",");
                    SharedPreferences sp = getSharedPreferences("app", Context.MODE_PRIVATE);
                    switch (instructions[0]) {
                        case "isShowSet": // Portrait and landscape orientation mode
                            showInPortrait = instructions[1].equals("true");
                            showInLandscape = instructions[2].equals("true");
                            showInFullscreen = instructions[3].equals("true");

                            // Only the non-docked bar applies the show choices at once.
                            // shouldShowBar returns true for a docked bar anyway.
                            if (navBarHeight == 0) {
                                if (shouldShowBar()) {
                                    navRoot.setVisibility(View.VISIBLE);
                                } else {
                                    navRoot.setVisibility(View.GONE);
                                }
                            }
                            sp.edit()
                                    .putBoolean("isShowSetP", showInPortrait)
                                    .putBoolean("isShowSetL", showInLandscape)
                                    .putBoolean("isShowSetF", showInFullscreen)
                                    .apply();

                            break;
                        case "isLockBarSet": // Portrait and landscape orientation mode
                            lockBarPortrait = instructions[1].equals("true");
                            lockBarLandscape = instructions[2].equals("true");
                            lockBarFullscreen = instructions[3].equals("true");

                            // A lock that now applies shows the bar and cancels any pending hide;
                            // otherwise the auto-hide timer restarts.
                            if (isStayVisible()) {
                                setBarVisible(true);
                                if (hideHandler != null) {
                                    hideHandler.removeCallbacks(hideRunnable);
                                }
                            } else {
                                scheduleAutoHide();
                            }
                            sp.edit()
                                    .putBoolean("isLockBarP", lockBarPortrait)
                                    .putBoolean("isLockBarL", lockBarLandscape)
                                    .putBoolean("isLockBarF", lockBarFullscreen)
                                    .apply();

                            break;
                        case "sensitivityLevel":
                            // The value must be a decimal integer, as parseInt requires; nothing
                            // in this method catches a parse failure.
                            sensitivityLevel = Integer.parseInt(instructions[1]);
                            sp.edit()
                                    .putInt("sensitivityLevel", sensitivityLevel)
                                    .apply();
                            break;

                        // Acts only when floatConfig exists. A vertical flag makes the next
                        // rebuild use the side layout, so the bar is rebuilt right after saving.
                        case "isVertical":
                            if (floatConfig != null) {
                                pauseLayoutUpdates();
                                floatConfig.vertical = instructions[1].equals("true");
                                sp.edit()
                                        .putBoolean("isVertical", floatConfig.vertical)
                                        .apply();
                                rebuildBar(isReverseBtn);
                            }
                            break;
                        // Only stored here; the values take effect on the next hide animation and
                        // the next resize.
                        case "vhSwipeUp":
                            vSwipeUpAction = Integer.parseInt(instructions[1]);
                            hSwipeUpAction = Integer.parseInt(instructions[2]);
                            sp.edit().putInt("vSwipeUp", vSwipeUpAction).putInt("hSwipeUp", hSwipeUpAction).apply();
                            break;
                        // Mode 1 is left, 2 is right and 4 follows the rotation (see
                        // computeGravity). The rebuild recomputes side mode and gravity from it.
                        case "landscapeValue":
                            pauseLayoutUpdates();
                            landscapeMode = Integer.parseInt(instructions[1]);
                            sp.edit()
                                    .putInt("landscapeValue", landscapeMode)
                                    .apply();
                            rebuildBar(isReverseBtn);
                            break;

                        // Calling vibrate() gives feedback of the new level at once, but only when
                        // vibration is enabled.
                        case "vibrateInt":
                            vibrateLevel = Integer.parseInt(instructions[1]);
                            sp.edit()
                                    .putInt("vibrateInt", vibrateLevel)
                                    .apply();
                            vibrate();
                            break;

                        case "isVibrate":
                            vibrateEnabled = instructions[1].equals("true");
                            sp.edit()
                                    .putBoolean("isVibrate", vibrateEnabled)
                                    .apply();
                            vibrate();
                            break;

                        // Posts or cancels the status notification. Posting also needs
                        // notification access, as checked in showNotification.
                        case "isShowNoti":
                            boolean isShowNoti = instructions[1].equals("true");
                            showNotification(isShowNoti);
                            sp.edit()
                                    .putBoolean("isShowNoti", isShowNoti)
                                    .apply();
                            break;

                        case "isReverseBtn":
                            pauseLayoutUpdates();
                            isReverseBtn = instructions[1].equals("true");
                            sp.edit()
                                    .putBoolean("isReverseBtn", isReverseBtn)
                                    .apply();
                            rebuildBar(isReverseBtn);
                            break;

                        // Adds or removes FLAG_ALT_FOCUSABLE_IM on the live root window.
                        // setBehindKeyboard saves the preference only when that update succeeds.
                        case "behindKeyboard":
                            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                            setBehindKeyboard(windowManager, sp, instructions[1].equals("true"));
                            break;

                        // A third field, as sent by the tile intents in onStartCommand, requires
                        // notification access. Without it, system dialogs are closed below Android
                        // S, a toast is shown, and switchOn and its preference stay unchanged.
                        case "switchOn":
                            if (instructions.length == 3) {
                                if (!NotificationAccess.isAllowed(this)) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                        try {
                                            sendBroadcast(it);
                                        } catch (Exception e) {
                                        }
                                    }
                                    Toast.makeText(this, R.string.SettingsNoNotiPermission, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }

                            switchOn = instructions[1].equals("true");
                            sp.edit()
                                    .putBoolean("switchOn", switchOn)
                                    .apply();
                            pauseLayoutUpdates();
                            // Turning on makes the bar and home layout visible, reloads all
                            // settings and rebuilds. Turning off cancels the hide timer and
                            // removes both windows (removeBarViews(true) includes the trigger). It
                            // also unregisters the screen receiver and, when not floating, the
                            // display listener.
                            if (switchOn) {
                                if (navRoot != null) {
                                    View bar = navRoot.findViewById(R.id.bar);
                                    if (bar != null) {
                                        bar.setVisibility(View.VISIBLE);
                                        View homeLayout = bar.findViewById(R.id.homeLayout);
                                        if (homeLayout != null) {
                                            homeLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                loadSettings();
                                rebuildBar(isReverseBtn);
                            } else {
                                if (hideHandler != null) {
                                    hideHandler.removeCallbacks(hideRunnable);
                                }
                                if (navRoot != null) {
                                    navRoot.removeAllViews();
                                    removeBarViews(true);
                                }
                                if (isReceiverRegistered) {
                                    unregisterReceiver(screenReceiver);
                                    isReceiverRegistered = false;
                                }
                                if (floatConfig == null) {
                                    DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                                    if (displayManager != null) {
                                        displayManager.unregisterDisplayListener(displayListener);
                                    }
                                }
                            }
                            // Refreshes the notification either way, because its content is built
                            // from switchOn.
                            showNotification(sp.getBoolean("isShowNoti", false));
                            break;

                        // Restores every setting to the defaults for the current layout. When
                        // docked, that means 2 s auto-hide, locked portrait and landscape,
                        // follow-rotation mode 4, the docked colour resource, height 70 and width
                        // 35. Otherwise it means no auto-hide, no locks, right-side mode 2,
                        // translucent black, height 100 and width 50.
                        case "isReset":
                            pauseLayoutUpdates();
                            if (hideHandler != null) {
                                hideHandler.removeCallbacks(hideRunnable);
                            }
                            showNotification(false);

                            boolean docked = navBarHeight > 0;
                            autoHideSeconds = docked ? 2 : 0;
                            lockBarPortrait = lockBarLandscape = docked;
                            lockBarFullscreen = false;
                            showInPortrait = showInLandscape = showInFullscreen = true;
                            vibrateEnabled = false;
                            vibrateLevel = 4;
                            landscapeMode = docked ? 4 : 2;
                            sensitivityLevel = 1;
                            btnColor = Color.WHITE;
                            bgColor = docked ? ContextCompat.getColor(this, R.color._85_455A64) : Color.argb(85, 0, 0, 0);
                            // Example: docked gives (int)(70 * 32 / 100.0) = 22, otherwise 32.
                            // This matches how loadSettings scales "sbHeight".
                            barHeight = (int) ((docked ? 70 : 100) * 32 / 100.0);
                            // Below Android S a docked bar sits -navBarHeight from its edge;
                            // rebuildBar sets the same value again when docked.
                            barYOffset = (docked && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? -navBarHeight : 0;
                            barWidth = docked ? 35 : 50;
                            swipeLeftAction = -3;
                            longClickAction = 1;
                            swipeUpAction = -1;
                            swipeDownAction = 1;
                            swipeRightAction = 1;
                            shortClickAction = -2;
                            backIconIndex = 0;
                            homeIconIndex = 100;
                            recentIconIndex = 200;
                            vSwipeUpAction = 0;
                            hSwipeUpAction = 0;

                            // Saves the unscaled preference values, such as "sbHeight" 70 or 100
                            // rather than barHeight, and "sbYPos" from getDefaultYPos, so
                            // loadSettings can derive the fields again.
                            sp.edit()
                                    .putInt("autoHideSec", autoHideSeconds)
                                    .putBoolean("isLockBarP", lockBarPortrait).putBoolean("isLockBarL", lockBarLandscape).putBoolean("isLockBarF", lockBarFullscreen)
                                    .putBoolean("isShowSetP", showInPortrait).putBoolean("isShowSetL", showInLandscape).putBoolean("isShowSetF", showInFullscreen)
                                    .putBoolean("isShowNoti", false)
                                    .putBoolean("isVibrate", false)
                                    .putInt("vibrateInt", 4)
                                    .putInt("landscapeValue", landscapeMode)
                                    .putInt("sensitivityLevel", 1)
                                    .putInt("colorBtn", btnColor)
                                    .putInt("colorBg", bgColor)
                                    .putInt("sbHeight", docked ? 70 : 100)
                                    .putInt("sbYPos", getDefaultYPos())
                                    .putInt("sbWidth", docked ? 35 : 50)
                                    .putBoolean("isReverseBtn", false)
                                    .putBoolean("behindKeyboard", false)

                                    .putBoolean("switchCustom", false)
                                    .putInt("swipeLeftValue2", -3)
                                    .putInt("swipeDownValue2", 1)
                                    .putInt("swipeRightValue2", 1)
                                    .putInt("longClickValue2", 1)
                                    .putInt("shortClickValue2", -2)
                                    .putInt("swipeUpValue2", -1)

                                    .putInt("backIconIndex", 0)
                                    .putInt("homeIconIndex", 100)
                                    .putInt("recentIconIndex", 200)

                                    .putInt("vSwipeUp", 0)
                                    .putInt("hSwipeUp", 0)

                                    .putFloat("percentX", 50)
                                    .putFloat("percentY", 50)

                                    .apply();

                            // The vertical flag is reset and saved only when a float configuration
                            // exists.
                            if (floatConfig != null) {
                                floatConfig.vertical = false;
                                sp.edit()
                                        .putBoolean("isVertical", false)
                                        .apply();
                            }
                            isReverseBtn = false;

                            // A previous switch-off may have left the bar or home layout hidden,
                            // so both are made visible before the rebuild.
                            if (navRoot != null) {
                                View bar = navRoot.findViewById(R.id.bar);
                                if (bar != null) {
                                    bar.setVisibility(View.VISIBLE);
                                    View homeLayout = bar.findViewById(R.id.homeLayout);
                                    if (homeLayout != null) {
                                        homeLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            rebuildBar(isReverseBtn);
                            break;

                        // Replies with a broadcast restricted to hostPackage that carries switchOn
                        // in the "isOn" extra.
                        case "check":
                            Intent intent = new Intent("nu.taltatia.bar.is.on");
                            intent.setPackage(hostPackage);
                            intent.putExtra("isOn", switchOn);
                            sendBroadcast(intent);
                            break;

                        // Each "...Value2" case saves the action code. For codes 17 and 24 sent
                        // with a third field, it also saves that field under the key plus "sp"
                        // (see saveSpecialAction).
                        case "longClickValue2":
                            longClickAction = Integer.parseInt(instructions[1]);
                            sp.edit()
                                    .putInt("longClickValue2", longClickAction)
                                    .apply();
                            saveSpecialAction("longClickValue2", longClickAction, instructions, sp);
                            break;
                        case "swipeUpValue2":
                            swipeUpAction = Integer.parseInt(instructions[1]);
                            sp.edit()
                                    .putInt("swipeUpValue2", swipeUpAction)
                                    .apply();
                            saveSpecialAction("swipeUpValue2", swipeUpAction, instructions, sp);
                            break;
                        case "swipeDownValue2":
                            swipeDownAction = Integer.parseInt(instructions[1]);
                            sp.edit()
                                    .putInt("swipeDownValue2", swipeDownAction)
                                    .apply();
                            saveSpecialAction("swipeDownValue2", swipeDownAction, instructions, sp);
                            break;
                        case "swipeRightValue2":
                            swipeRightAction = Integer.parseInt(instructions[1]);
                            sp.edit()
                                    .putInt("swipeRightValue2", swipeRightAction)
                                    .apply();
                            saveSpecialAction("swipeRightValue2", swipeRightAction, instructions, sp);
                            break;
                        case "swipeLeftValue2":
                            swipeLeftAction = Integer.parseInt(instructions[1]);
                            sp.edit()
                                    .putInt("swipeLeftValue2", swipeLeftAction)
                                    .apply();
                            saveSpecialAction("swipeLeftValue2", swipeLeftAction, instructions, sp);
                            break;
                        case "shortClickValue2":
                            shortClickAction = Integer.parseInt(instructions[1]);
                            sp.edit()
                                    .putInt("shortClickValue2", shortClickAction)
                                    .apply();
                            saveSpecialAction("shortClickValue2", shortClickAction, instructions, sp);
                            break;

                        // Runs one action right away with the intent string from the command,
                        // without changing any setting.
                        case "performAction2":
                            int perform = Integer.parseInt(instructions[1]);
                            String intentType = instructions[2];

                            new ActionRunner(this, perform, intentType).start();
                            break;

                        // Starts the hide animation unless a lock choice applies.
                        case "hideNow":
                            setBarVisible(false);
                            break;

                        // The colour is a signed ARGB int; for example, opaque colours are
                        // negative. Only docked bars paint it, because setLayoutBackground uses
                        // transparent otherwise.
                        case "colorBg":
                            scheduleAutoHide();
                            bgColor = Integer.parseInt(instructions[1]);
                            if (navRoot != null) {
                                View view = navRoot.findViewById(R.id.bar);
                                if (view != null) {
                                    setLayoutBackground(view, bgColor);
                                    view.invalidate();
                                }
                            }
                            sp.edit()
                                    .putInt("colorBg", bgColor)
                                    .apply();
                            break;

                        // Recolours the existing home button in place, with no rebuild.
                        case "colorBtn":
                            scheduleAutoHide();
                            btnColor = Integer.parseInt(instructions[1]);
                            if (homeButton != null) {
                                homeButton.setBtnColor(btnColor);
                                homeButton.invalidate();
                            }
                            sp.edit()
                                    .putInt("colorBtn", btnColor)
                                    .apply();
                            break;

                        // Example: 50 becomes barHeight (int)(50 * 32 / 100.0) = 16.
                        // updateBarHeight then changes the padding when docked, or the bar
                        // thickness otherwise.
                        case "sbHeight":
                            int sbHeight = Integer.parseInt(instructions[1]);
                            barHeight = (int) (sbHeight * 32 / 100.0);
                            updateBarHeight(barHeight);
                            scheduleAutoHide();
                            sp.edit()
                                    .putInt("sbHeight", sbHeight)
                                    .apply();
                            break;

                        // Example: sbYPos 10 gives 0 px and 20 gives dpToPx(20). Values below 10
                        // move the bar the other way.
                        case "sbYPos":
                            int sbYPos = Integer.parseInt(instructions[1]);
                            barYOffset = (int) DimenUtil.dpToPx((sbYPos - 10) * 2, this);

                            updateBarOffset(barYOffset);
                            scheduleAutoHide();
                            sp.edit()
                                    .putInt("sbYPos", sbYPos)
                                    .apply();
                            break;

                        // Saved raw; FloatPositioner.widthToPixels converts it when applied.
                        case "sbWidth":
                            barWidth = Integer.parseInt(instructions[1]);
                            updateBarWidth(barWidth);
                            sp.edit()
                                    .putInt("sbWidth", barWidth)
                                    .apply();
                            break;

                        // Only the home button's image is redrawn. The braces keep the case's
                        // declarations local.
                        case "homeIconIndex": {
                            scheduleAutoHide();
                            homeIconIndex = Integer.parseInt(instructions[1]);
                            sp.edit()
                                    .putInt("homeIconIndex", homeIconIndex)
                                    .apply();

                            if (homeButton != null) {
                                homeButton.setImageResource(IconResolver.getIconRes(homeIconIndex));
                            }
                            break;
                        }

                        // All three indexes are saved, but only the home button's image changes
                        // here.
                        case "allIconIndex":
                            scheduleAutoHide();
                            backIconIndex = Integer.parseInt(instructions[1]);
                            homeIconIndex = Integer.parseInt(instructions[2]);
                            recentIconIndex = Integer.parseInt(instructions[3]);
                            sp.edit()
                                    .putInt("backIconIndex", backIconIndex)
                                    .putInt("homeIconIndex", homeIconIndex)
                                    .putInt("recentIconIndex", recentIconIndex)
                                    .apply();

                            if (homeButton != null) {
                                homeButton.setImageResource(IconResolver.getIconRes(homeIconIndex));
                            }
                            break;

                        // Zero turns auto-hide off: scheduleAutoHide posts nothing for it, and the
                        // bar is shown with any pending hide cancelled. A positive value restarts
                        // the timer with the new delay.
                        case "autoHideSec":
                            autoHideSeconds = Integer.parseInt(instructions[1]);
                            scheduleAutoHide();
                            if (autoHideSeconds == 0) {
                                setBarVisible(true);
                                if (hideHandler != null) {
                                    hideHandler.removeCallbacks(hideRunnable);
                                }
                            }
                            sp.edit()
                                    .putInt("autoHideSec", autoHideSeconds)
                                    .apply();
                            break;

                        // Only persisted by this method.
                        case "switchCustom":
                            boolean switchCustom = instructions[1].equals("true");
                            sp.edit()
                                    .putBoolean("switchCustom", switchCustom)
                                    .apply();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs vibrateRunnable on a new thread for each call; nothing happens when vibration is off.
     */
    private void vibrate() {
        if (vibrateEnabled) {
            new Thread(vibrateRunnable).start();
        }
    }

    /**
     * Wraps a command string in an announcement event carrying this service's package name.
     * onAccessibilityEvent handles it as a command only when that name equals hostPackage.
     */
    private AccessibilityEvent createCommandEvent(String cmd) {
        AccessibilityEvent event = AccessibilityEvent.obtain();
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setContentDescription(cmd);
        event.setClassName(getClass().getName());
        event.setPackageName(getPackageName());
        return event;
    }

    /**
     * Only floating configurations react here. An attached root is moved back to its saved
     * position and clamped to the new screen bounds, and a missing bar or root is rebuilt. Docked
     * layouts follow rotation through the display listener instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (floatConfig != null) {
            if (navRoot != null && navRoot.getWindowToken() != null) {
                View bar = navRoot.findViewById(R.id.bar);
                if (bar == null) {
                    rebuildBar(isReverseBtn);
                    return;
                }
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) navRoot.getLayoutParams();
                floatConfig.restorePosition(params, bar.getLayoutParams(), this);
                FloatPositioner.clampToScreen(params, bar.getLayoutParams(), this);
                updateWindowLayoutSafe(params);
            } else {
                rebuildBar(isReverseBtn);
            }
        }
    }

    /**
     * Rebuilds first when the root is missing or detached, then applies params. If the update
     * throws, it falls back to another rebuild.
     */
    private void updateWindowLayoutSafe(WindowManager.LayoutParams params) {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm == null) return;

        if ((navRoot == null || navRoot.getWindowToken() == null)) {
            rebuildBar(isReverseBtn);
        }

        try {
            wm.updateViewLayout(navRoot, params);
        } catch (Exception e) {
            rebuildBar(isReverseBtn);
        }
    }

    /**
     * Cancels the status notification and marks the service disconnected, so button callbacks show
     * a toast instead of acting.
     */
    @Override
    public void onDestroy() {
        showNotification(false);

        connected = false;
        super.onDestroy();
    }

    /**
     * True between onServiceConnected and onUnbind or onDestroy. Every home button callback checks
     * it before running an action.
     */
    private boolean connected = false;

    /**
     * Makes sure haptic feedback is declared, caches the original navigation bar height, writes
     * first-run preference markers, and builds the gesture detector for the root view. It then
     * loads the settings and builds the bar. loadSettings must come before rebuildBar, because the
     * rebuild reads the loaded fields and floatConfig.
     */
    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = getServiceInfo();
        // The service info is rewritten only when FEEDBACK_HAPTIC is missing, and generic feedback
        // is added as well.
        if (info != null && (info.feedbackType & AccessibilityServiceInfo.FEEDBACK_HAPTIC) != AccessibilityServiceInfo.FEEDBACK_HAPTIC) {
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC | AccessibilityServiceInfo.FEEDBACK_GENERIC;
            setServiceInfo(info);
        }
        connected = true;

        // The height is copied once from the "test" preferences into "app2" under "oriNavH". Later
        // connections read the saved copy, so later changes in "test" have no effect here.
        SharedPreferences sp2 = getSharedPreferences("app2", Context.MODE_PRIVATE);
        if (!sp2.contains("oriNavH")) {
            SharedPreferences test = getSharedPreferences("test", Context.MODE_PRIVATE);
            navBarHeight = test.getInt("h", 0);
            sp2.edit().putInt("oriNavH", navBarHeight).apply();
        } else {
            navBarHeight = sp2.getInt("oriNavH", 0);
        }

        SharedPreferences sp = getSharedPreferences("app", Context.MODE_PRIVATE);
        // Written only when missing, so an existing stored value is kept.
        if (!sp.contains("settings_version")) {
            sp.edit().putInt("settings_version", 14).apply();
        }

        // From Android S the marker flag is set on the first connection without it. The overlay
        // reminder is posted in that same pass only when overlays are not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean isSetForAndroid12Plus = sp.contains("isSetForAndroid12Plus") && sp.getBoolean("isSetForAndroid12Plus", false);
            if (!isSetForAndroid12Plus) {
                sp.edit().putBoolean("isSetForAndroid12Plus", true).apply();

                if (!Settings.canDrawOverlays(this)) {
                    showOverlayNotification();
                }
            }
        }

        // Gestures on the root view show or hide the bar: up shows, down hides, and a horizontal
        // swipe is handled only in side landscape. Every branch acts only while touchActive is set
        // by ACTION_DOWN.
        gestureDetector = new GestureDetector(this, new SwipeGestureListener() {
            @Override
            public boolean onSwipe(SwipeDirection direction) {
                if (touchActive) {
                    if (direction == SwipeDirection.up) {
                        setBarVisible(true);

                        touchActive = false;
                        swipeHandled = false;
                    } else if (direction == SwipeDirection.down) {
                        setBarVisible(false);

                        touchActive = false;
                        swipeHandled = false;
                    } else {
                        // Horizontal swipes act only in side landscape. A bar on the left (mode 1,
                        // or mode 4 at 270°) is shown by a swipe right, and a bar on the
                        // right by a swipe left.
                        if (isSideLandscape(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                            if (landscapeMode == 1 || (landscapeMode == 4 && rotation == Surface.ROTATION_270)) {
                                setBarVisible(direction == SwipeDirection.right);

                                touchActive = false;
                                swipeHandled = false;
                            } else {
                                setBarVisible(direction == SwipeDirection.left);

                                touchActive = false;
                                swipeHandled = false;
                            }
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            // In floating mode a drag moves the root window. The new position is the start
            // position saved on ACTION_DOWN plus the finger's raw offset. Example: start x 100,
            // touch at 400 and finger now at 450 give x 150 before clamping.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (floatConfig != null) {
                    if (navRoot != null && e1 != null && e2 != null) {
                        floatConfig.moved = true;
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) navRoot.getLayoutParams();
                        params.x = floatConfig.startX + (int) (e2.getRawX() - floatConfig.touchX);
                        params.y = floatConfig.startY + (int) (e2.getRawY() - floatConfig.touchY);

                        View bar = navRoot.findViewById(R.id.bar);
                        if (bar != null) {
                            FloatPositioner.clampToScreen(params, bar.getLayoutParams(), NavigationBarService.this);
                        }

                        updateWindowLayoutSafe(params);
                        return true;
                    }
                    return false;
                }

                // Without a float configuration, scrolling falls back to the listener's default
                // handling.
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
        loadSettings();
        rebuildBar(isReverseBtn);
    }

    /**
     * The tile ON and OFF actions become "switchOn" commands with a third field, so the
     * notification-access check in that case applies to them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    // Without a "json" extra, both shrink variants are reset to 0 and the status
                    // notification is cancelled.
                    case "nu.taltatia.bar.pro.bought":
                        if (intent.getStringExtra("json") == null) {
                            vSwipeUpAction = 0;
                            hSwipeUpAction = 0;
                            showNotification(false);
                            break;
                        }
                        intent.getStringExtra("id");
                        break;
                    case "nu.taltatia.one.OFF":
                        onAccessibilityEvent(createCommandEvent("switchOn,false,tile"));
                        break;
                    case "nu.taltatia.one.ON":
                        onAccessibilityEvent(createCommandEvent("switchOn,true,tile"));
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Only the non-docked trigger view registers this listener. Its screen position tells whether
     * system bars are hidden. In landscape that means the window starts at y 0. In portrait with a
     * docked height it means the bottom reaches screenSize, and otherwise a top at 0. The lock or
     * auto-hide rule and the show choice then follow.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (triggerView == null || v == null) return;
        if (triggerView != v) return;

        int[] location = new int[2];
        v.getLocationOnScreen(location);

        // 90° and 270° are landscape. There the system bars count as hidden when the trigger
        // window starts at the top of the screen.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            navHidden = location[1] == 0;
        } else {
            if (screenSize > 0) {
                if (navBarHeight > 0) {
                    // Example: with screenSize 2400 and the trigger at top 0, a bottom of 2400
                    // counts as hidden and 2280 does not.
                    navHidden = (bottom + location[1]) == screenSize;
                } else {
                    navHidden = location[1] == 0;
                }
            } else {
                navHidden = false;
            }
        }

        if (isStayVisible()) {
            if (hideHandler != null) {
                hideHandler.removeCallbacks(hideRunnable);
            }
            setBarVisible(true);
        } else {
            scheduleAutoHide();
        }

        // A non-docked bar follows the show choices as soon as fullscreen status changes.
        if (navBarHeight == 0) {
            if (shouldShowBar()) {
                navRoot.setVisibility(View.VISIBLE);
            } else {
                navRoot.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Feeds every touch on the root view to the gesture detector. In floating mode, ACTION_DOWN
     * also records where a drag starts. It always returns true so the view keeps receiving the
     * rest of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchActive = true;
                if (floatConfig != null) {
                    // A drag starts from the window's position and the finger's screen point.
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) navRoot.getLayoutParams();
                    floatConfig.startX = params.x;
                    floatConfig.startY = params.y;
                    floatConfig.touchX = event.getRawX();
                    floatConfig.touchY = event.getRawY();
                }
                gestureDetector.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                // When the detector does not consume the release, the up event acts as a tap and
                // shows the bar.
                if (!gestureDetector.onTouchEvent(event)) {
                    if (touchActive) {
                        setBarVisible(true);
                        touchActive = false;
                    }
                }
                break;
            default:
                gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Undoes what onServiceConnected and rebuildBar set up. It cancels the hide timer, removes the
     * root and trigger windows, cancels the notification, unregisters the receiver and, when not
     * floating, the display listener.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        connected = false;
        if (hideHandler != null) {
            hideHandler.removeCallbacks(hideRunnable);
        }
        removeBarViews(true);
        showNotification(false);
        if (isReceiverRegistered) {
            unregisterReceiver(screenReceiver);
            isReceiverRegistered = false;
        }
        if (floatConfig == null) {
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
        }
        return super.onUnbind(intent);
    }

    /**
     * Repeated calls restart the two-second window instead of stacking runnables.
     */
    private void pauseLayoutUpdates() {
        // pause rebuilding the bar from accessibility events for 2 seconds
        layoutEnabled = false;
        if (delayHandler == null) {
            delayHandler = new Handler();
        }
        delayHandler.removeCallbacks(enableLayoutRunnable);
        delayHandler.postDelayed(enableLayoutRunnable, 2000);
    }

    /**
     * Removes the old root while keeping the trigger view, then works out side mode and gravity
     * and inflates a new bar. It sizes the home button and bar, wires the button callbacks, adds
     * the trigger window if it is missing, and adds the root window. Finally it sets visibility
     * and registers the screen receiver again. A failed addView returns early and skips the steps
     * after it.
     */
    private void rebuildBar(boolean reverseButtons) {
        SharedPreferences sp = getSharedPreferences("app", Context.MODE_PRIVATE);
        boolean behindKeyboard = sp.getBoolean("behindKeyboard", false);

        // The old bar counts as hidden when its home button was missing, detached or not shown. A
        // hidden bar comes back collapsed through resetBarPosition, and a shown one only restarts
        // the timer.
        boolean wasHidden = false;
        boolean isLandscape = false;

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (navRoot != null) {
            if (navRoot.getWindowToken() != null) {
                wasHidden = homeButton == null || homeButton.getWindowToken() == null || !homeButton.isShown();
            }
            navRoot.removeAllViews();

            removeBarViews(false);
        }

        boolean sideMode = false;
        if (floatConfig == null) {
            if (windowManager != null) {
                // listener is off if set floatConfig
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    rotation = display.getRotation();

                    // Measured only once. Later rotations keep the first value, which is the
                    // natural height whichever way the device was held.
                    if (screenSize < 0) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getRealMetrics(metrics);
                        screenSize = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ? metrics.widthPixels : metrics.heightPixels;
                    }

                    // All landscape modes 1, 2 and 4 use the side layout at 90° and 270°.
                    if (landscapeMode == 1 || landscapeMode == 2 || landscapeMode == 4) {
                        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                            isLandscape = true;
                        }
                    }
                    sideMode = isLandscape;
                }
            }
        } else {
            // floatConfig.vertical : setting show always side mode
            sideMode = floatConfig.vertical;
        }

        // A fresh root is made on every rebuild, and its touches go to onTouch.
        navRoot = new FrameLayout(this);
        navRoot.setBackgroundColor(Color.TRANSPARENT);
        navRoot.setClickable(false);
        navRoot.setFocusableInTouchMode(true);
        navRoot.setFocusable(true);
        navRoot.setOnTouchListener(this);

        // A non-docked bar hidden by the show choices starts as GONE; the visibility is set again
        // near the end of the rebuild.
        if (navBarHeight == 0 && !shouldShowBar()) {
            navRoot.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            navRoot.setFitsSystemWindows(false);
        }

        // The root never takes input focus and may lay out beyond the screen insets. Combined with
        // FLAG_NOT_FOCUSABLE, FLAG_ALT_FOCUSABLE_IM lets it sit behind the input method.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (behindKeyboard) {
            flags = flags | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }

        // BarLayoutHelper fills navRoot with the bar views. The lookups of R.id.bar and
        // R.id.homeBtn below depend on them.
        new BarLayoutHelper(this).inflateBar(homeIconIndex, navRoot, sideMode);
        LinearLayout barLayout = navRoot.findViewById(R.id.bar);

        // An accessibility overlay can be added by this service without the overlay permission;
        // TYPE_PHONE is the fallback before Android 5.1.
        int typeAppOverlay;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            typeAppOverlay = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else {
            typeAppOverlay = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Non-docked windows wrap the bar. Docked windows span their whole edge: full height in
        // side mode, full width otherwise.
        int height = ViewGroup.LayoutParams.WRAP_CONTENT, width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (navBarHeight > 0) {
            if (sideMode) {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, typeAppOverlay, flags, PixelFormat.TRANSLUCENT);
        // Gravity is BOTTOM unless side mode applies. In side mode it is LEFT or RIGHT, and mode 4
        // decides by rotation.
        int gravity = computeGravity(isSideLandscape(sideMode));
        params.gravity = gravity;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params.setFitInsetsIgnoringVisibility(true);
            params.setFitInsetsTypes(WindowInsets.Type.navigationBars());
        }

        // Docked offset: below Android S the window sits -navBarHeight from its edge. Before
        // Android R a hidden navigation bar adds navBarHeight back, so 126 gives -126, or 0 while
        // hidden. The offset goes in x for side gravities and in y for bottom.
        if (navBarHeight > 0) {
            barYOffset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 0 : -navBarHeight;
            int yPos = barYOffset;
            if (navHidden && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                yPos = yPos + navBarHeight;
            }

            if (gravity == Gravity.RIGHT) {
                params.x = yPos;
            } else if (gravity == Gravity.LEFT) {
                params.x = yPos;
            } else {
                params.y = yPos;
            }
        } else {
            // Non-docked offset: a third of barYOffset, never below 50 minus the bar height in
            // pixels. Example: 32 dp at density 3 is 96 px, so the floor is -46, and a barYOffset
            // of -300 gives -100, clamped to -46.
            int navBarSize = (int) DimenUtil.dpToPx(barHeight, this);
            int yPos = barYOffset / 3;
            if (yPos < -navBarSize + 50) {
                yPos = -navBarSize + 50;
            }
            // Bottom gravity moves the window along y; side gravities move it along x.
            if (gravity == Gravity.BOTTOM) {
                params.y = yPos;
            } else {
                params.x = yPos;
            }
        }

        // homeButton is replaced on every rebuild. setSide gets the gravity and whether the layout
        // is non-docked.
        homeButton = barLayout.findViewById(R.id.homeBtn);

        homeButton.setSide(gravity, navBarHeight <= 0);
        if (navBarHeight > 0) {
            // Padding that thins the docked button as barHeight drops. Example: barHeight 22 gives
            // 22 * 100 / 64.0 = 34.375, minus 4 is 30.375, and 100 minus that is 69.625. With
            // navBarHeight 126, that times 126 / 200 gives 43 px.
            int scale = (int) ((100 - (barHeight * 100 / 64.0 - 4)) * navBarHeight / 200.0);
            int widthPx = FloatPositioner.widthToPixels(barWidth, this);
            homeButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            homeButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            // Side mode swaps the axes: widthPx becomes the button's height, and the scale padding
            // goes on the left and right.
            if (sideMode) {
                homeButton.getLayoutParams().height = widthPx;
                homeButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                homeButton.setPadding(scale, 30, scale, 30);
            } else {
                homeButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                homeButton.getLayoutParams().width = widthPx;
                homeButton.setPadding(30, scale, 30, scale);
            }
        } else {
            // Non-docked buttons fill the bar, which is sized further down, and use fixed padding.
            if (sideMode) {
                homeButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                homeButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                homeButton.setPadding(10, 20, 10, 20);
            } else {
                homeButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                homeButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                homeButton.setPadding(20, 10, 20, 10);
            }
        }
        // Every callback refuses to act while the service is disconnected and shows a toast
        // instead. The last argument to performAction names the gesture: 0 left, 1 long press, 2
        // up, 3 down, 4 right and 5 tap. getActionString uses the same numbering.
        homeButton.setOnEventListener(new HomeButton.HomeButtonListener() {
            @Override
            public void onTap() {
                Log.d("golf", "onSingleClick()");
                if (!connected) {
                    Toast.makeText(NavigationBarService.this, R.string.SettingsNo91AppAccess, Toast.LENGTH_SHORT).show();
                    return;
                }
                performAction(NavigationBarService.this, shortClickAction, 5);
                vibrate();
            }

            @Override
            public void onDirection(SwipeDirection dir) {
                Log.d("golf", "onSwipe() - " + dir);
                if (!connected) {
                    Toast.makeText(NavigationBarService.this, R.string.SettingsNo91AppAccess, Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (dir) {
                    case left:
                        performAction(NavigationBarService.this, swipeLeftAction, 0);
                        break;
                    case up:
                        performAction(NavigationBarService.this, swipeUpAction, 2);
                        break;
                    case right:
                        performAction(NavigationBarService.this, swipeRightAction, 4);
                        break;
                    case down:
                        performAction(NavigationBarService.this, swipeDownAction, 3);
                        break;
                }
                vibrate();
            }

            @Override
            public void onLongPress() {
                Log.d("golf", "onLongClick()");
                if (!connected) {
                    Toast.makeText(NavigationBarService.this, R.string.SettingsNo91AppAccess, Toast.LENGTH_SHORT).show();
                    return;
                }
                performAction(NavigationBarService.this, longClickAction, 1);
                vibrate();
            }

            // Docked bars move only the button inside the bar by translation, with y inverted.
            // Non-docked bars move the whole root window. For a vertical bar both axes are
            // mirrored, and a third of barYOffset is added on the cross axis, as in rebuildBar.
            // Failed window updates are ignored.
            @Override
            public void onDrag(int x, int y) {
                if (navBarHeight > 0) {
                    homeButton.setTranslationX(x);
                    homeButton.setTranslationY(-y);
                } else {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) navRoot.getLayoutParams();

                    if (barLayout.getOrientation() == LinearLayout.VERTICAL) {
                        params.x = -x + barYOffset / 3;
                        params.y = -y;
                    } else {
                        params.x = x;
                        params.y = y + barYOffset / 3;
                    }

                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    try {
                        wm.updateViewLayout(navRoot, params);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // The button's transparency comes from the alpha byte of btnColor; for example, alpha 128
        // gives about 0.5.
        float alpha = Color.alpha(btnColor) / 255f;
        homeButton.setBtnColor(btnColor);
        homeButton.setAlpha(alpha);
        ViewGroup.LayoutParams barParams = barLayout.getLayoutParams();

        setLayoutBackground(barLayout, bgColor);
        // Bar thickness is navBarHeight when docked, or else half of barHeight + 5 dp in pixels.
        // Example: 32 at density 3 gives 111 / 2 = 55 px. Non-docked bars also take their length
        // from barWidth.
        if (sideMode) {
            barParams.width = navBarHeight > 0 ? navBarHeight : (int) DimenUtil.dpToPx(barHeight + 5, this) / 2;
            if (navBarHeight <= 0) {
                barParams.height = FloatPositioner.widthToPixels(barWidth, this);
            }
        } else {
            barParams.height = navBarHeight > 0 ? navBarHeight : (int) DimenUtil.dpToPx(barHeight + 5, this) / 2;
            if (navBarHeight <= 0) {
                barParams.width = FloatPositioner.widthToPixels(barWidth, this);
            }
        }

        // The trigger window is added only when missing, and ordinary rebuilds keep it because
        // removeBarViews(false) leaves it. It is full height, untouchable and unfocusable, and
        // zero width except for docked bars before Android R. It only reports layout, inset or
        // system UI changes.
        if (triggerView == null || triggerView.getWindowToken() == null) {
            int typeUI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                typeUI = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                typeUI = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
            } else {
                typeUI = WindowManager.LayoutParams.TYPE_PHONE;
            }

            width = 0;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
            int flagNotFullscreen = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            // For docked bars, the trigger listens to system UI visibility flags before Android R
            // and reads navigation bar insets from R on. For non-docked bars, it reports its own
            // layout to onLayoutChange.
            if (navBarHeight != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    triggerView = new Space(this);
                    triggerView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            onSystemUiChanged(visibility);
                        }
                    });
                    width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    triggerView = new View(this);
                    triggerView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                            if (insets != null) {
                                applyNavVisibility(!insets.isVisible(WindowInsets.Type.navigationBars()));
                            }
                            return null;
                        }
                    });
                }
            } else {
                triggerView = new View(this);
                triggerView.addOnLayoutChangeListener(this);
            }
            WindowManager.LayoutParams triggerParams = new WindowManager.LayoutParams(width, height, typeUI, flagNotFullscreen, PixelFormat.TRANSLUCENT);
            // Below Android S a failed addView ends the rebuild, so the root is not added either.
            // From S the trigger is added through a window context of the default display, and
            // only with the overlay permission; failures there are ignored and the rebuild goes
            // on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (windowManager != null) {
                    try {
                        windowManager.addView(triggerView, triggerParams);
                    } catch (Exception | Error e) {
                        return;
                    }
                }
            } else {
                boolean canDraw = false;
                try {
                    canDraw = Settings.canDrawOverlays(this);
                } catch (Exception | Error e) {
                }
                if (canDraw) {
                    try {
                        Display display = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
                        Context displayContext = createDisplayContext(display);
                        WindowManager wm = (WindowManager) displayContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null).getSystemService(Context.WINDOW_SERVICE);
                        if (wm != null) {
                            wm.addView(triggerView, triggerParams);
                        }
                    } catch (Exception | Error e) {
                    }
                }
            }
        }

        // A failed add of the root returns early and skips the visibility and receiver setup.
        if (windowManager != null) {
            try {
                windowManager.addView(navRoot, params);
            } catch (Exception | Error e) {
                return;
            }
        }

        // Commits the thickness and length set on barParams above.
        barLayout.setLayoutParams(barParams);
        barLayout.invalidate();

        // A switched-off bar stays inflated but GONE, inside an attached root window.
        if (!switchOn) {
            barLayout.setVisibility(View.GONE);
        }
        // A bar that was hidden before starts collapsed; a visible one gets a new auto-hide timer.
        if (switchOn) {
            if (wasHidden) {
                resetBarPosition();
            } else {
                scheduleAutoHide();
            }
        }

        // Unregistering before registering keeps the receiver registered at most once across
        // rebuilds.
        if (isReceiverRegistered) {
            unregisterReceiver(screenReceiver);
            isReceiverRegistered = false;
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean keyguardUnlocked = keyguardManager == null || !keyguardManager.isKeyguardLocked();
        if (navRoot != null) {
            // On rebuild the visibility depends on the lock screen and the show choices only, not
            // on the doze state.
            navRoot.setVisibility((keyguardUnlocked && shouldShowBar()) ? View.VISIBLE : View.INVISIBLE);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
        isReceiverRegistered = true;
    }

    /**
     * Always removes the root window. The trigger window is removed only when fromUnbind is true,
     * and then triggerView is cleared. From Android S the trigger is removed through a new window
     * context, and only with the overlay permission. Removal errors are ignored.
     */
    private void removeBarViews(boolean fromUnbind) {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null) {
            if (navRoot != null) {
                try {
                    wm.removeView(navRoot);
                } catch (Exception e) {
                }
                navRoot = null;
            }
            if (triggerView != null) {
                if (fromUnbind) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        try {
                            wm.removeView(triggerView);
                        } catch (Exception e) {
                        }
                    } else if (Settings.canDrawOverlays(this)) {
                        try {
                            Display display = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
                            Context displayContext = createDisplayContext(display);
                            WindowManager windowManager = (WindowManager) displayContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null).getSystemService(Context.WINDOW_SERVICE);
                            windowManager.removeView(triggerView);
                        } catch (Exception e) {
                        }
                    }
                    triggerView = null;
                }
            }
        }
    }

    /**
     * Docked bars are always shown. Otherwise fullscreen is checked first, so hidden system bars
     * in portrait use showInFullscreen rather than showInPortrait.
     */
    private boolean shouldShowBar() {
        if (navBarHeight > 0) {
            return true;
        } else if (navHidden) {
            return showInFullscreen;
        } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return showInPortrait;
        } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return showInLandscape;
        } else {
            // show bar if orientation unknown
            return true;
        }
    }

    /**
     * Whether the lock choices keep the bar shown, in floating and docked mode alike.
     */
    private boolean isStayVisible() {
        // Fullscreen is checked first; for example, hidden system bars in landscape use
        // lockBarFullscreen, not lockBarLandscape.
        if (navHidden) {
            return lockBarFullscreen;
        } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return lockBarPortrait;
        } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return lockBarLandscape;
        } else {
            // hide bar if orientation unknown
            return false;
        }
    }

    /**
     * Showing restores the button, background and full size and restarts the timer. Hiding does
     * nothing when locked; otherwise it animates the bar off its edge and lets
     * hideAnimatorListener collapse it to a touch strip. Both directions are ignored while a hide
     * animation runs, and nothing happens without a root or bar.
     */
    private void setBarVisible(boolean show) {
        if (navRoot == null) {
            return;
        }
        LinearLayout bar = navRoot.findViewById(R.id.bar);
        if (bar == null) return;

        if (show) {
            if (!animatingHide) {
                homeButton.setVisibility(View.VISIBLE);
                setLayoutBackground(bar, bgColor);

                updateLayoutSize(barHeight);
                scheduleAutoHide();
            }
        } else if (!isStayVisible()) {
            if (!animatingHide) {
                animatingHide = true;
                ViewPropertyAnimator animation = bar.animate()
                        .setListener(hideAnimatorListener);

                // Vertical side bars slide sideways by their width: toward the left for LEFT
                // gravity, toward the right otherwise. vSwipeUpAction 1 or 2 also shrinks them to
                // nothing while they move up or down by their height.
                if (bar.getOrientation() == LinearLayout.VERTICAL) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) navRoot.getLayoutParams();
                    if (params.gravity == Gravity.LEFT) {
                        animation.translationX(-bar.getWidth());
                    } else {
                        animation.translationX(bar.getWidth());
                    }

                    if (vSwipeUpAction == 1) {
                        animation.scaleX(0)
                                .scaleY(0)
                                .translationY(-bar.getHeight());
                    } else if (vSwipeUpAction == 2) {
                        animation.scaleX(0)
                                .scaleY(0)
                                .translationY(bar.getHeight());
                    }
                } else {
                    // Horizontal bars slide down by their height. hSwipeUpAction 1 or 2 also
                    // shrinks them to nothing while they move left or right by their width.
                    animation.translationY(bar.getHeight());

                    if (hSwipeUpAction == 1) {
                        animation.scaleX(0)
                                .scaleY(0)
                                .translationX(-bar.getWidth());
                    } else if (hSwipeUpAction == 2) {
                        animation.scaleX(0)
                                .scaleY(0)
                                .translationX(bar.getWidth());
                    }
                }
            }
        }
    }

    /**
     * Only docked bars get a background; non-docked bars stay transparent whatever colour is
     * passed.
     */
    private void setLayoutBackground(View barLayout, int color) {
        if (barLayout == null) return;
        if (navBarHeight > 0) {
            barLayout.setBackgroundColor(color);
        } else {
            barLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Codes 17 and 24 also take the intent string saved for the gesture position, looked up by
     * getActionString. Other codes run with the action code alone.
     */
    private void performAction(AccessibilityService service, int action, int pos) {
        if (action == 17 || action == 24) {
            String intentType = getActionString(pos);
            new ActionRunner(service, action, intentType).start();
        } else {
            new ActionRunner(service, action).start();
        }
    }

    /**
     * Replaces the window flags with the same set rebuildBar uses, with or without
     * FLAG_ALT_FOCUSABLE_IM. The preference is written only after updateViewLayout succeeds.
     * Nothing happens without a root or its layout params.
     */
    private void setBehindKeyboard(WindowManager wm, SharedPreferences sp, boolean flagSet) {
        if (wm != null && navRoot != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) navRoot.getLayoutParams();
            if (params != null) {
                if (flagSet) {
                    params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                } else {
                    params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                }
                try {
                    wm.updateViewLayout(navRoot, params);
                    sp.edit()
                            .putBoolean("behindKeyboard", flagSet)
                            .apply();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Called before Android R by the docked trigger view. The navigation bar counts as hidden when
     * SYSTEM_UI_FLAG_HIDE_NAVIGATION is set.
     */
    private void onSystemUiChanged(int visibility) {
        if (navBarHeight == 0) return;

        applyNavVisibility((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Records whether the navigation bar is hidden. Before Android R the docked window is moved by
     * navBarHeight while hidden: for example, a barYOffset of -126 with navBarHeight 126 gives 0.
     * The lock or auto-hide rule follows.
     */
    private void applyNavVisibility(boolean hidden) {
        if (navBarHeight == 0) return;

        navHidden = hidden;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            updateBarOffset(navHidden ? barYOffset + navBarHeight : barYOffset);
        }

        if (isStayVisible()) {
            if (hideHandler != null) {
                hideHandler.removeCallbacks(hideRunnable);
            }
            setBarVisible(true);
        } else {
            scheduleAutoHide();
        }
    }

    /**
     * A lock that applies cancels any pending hide and returns. Otherwise, a positive
     * autoHideSeconds replaces any pending hide with a new one after that many seconds, so 2 gives
     * 2000 ms. Zero posts nothing and leaves an already pending hide in place.
     */
    private void scheduleAutoHide() {
        if (isStayVisible()) {
            if (hideHandler != null) {
                hideHandler.removeCallbacks(hideRunnable);
            }
            return;
        }

        if (autoHideSeconds > 0) {
            try {
                if (hideHandler == null) {
                    hideHandler = new Handler(getMainLooper());
                } else {
                    hideHandler.removeCallbacks(hideRunnable);
                }

                hideHandler.postDelayed(hideRunnable, 1000 * autoHideSeconds);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Puts an unlocked bar straight into its collapsed state without animation. The button is
     * gone, the background transparent, translation cleared along the slide axis, and the size
     * reduced to the touch strip. It also clears animatingHide.
     */
    private void resetBarPosition() {
        if (navRoot == null) return;
        final LinearLayout bar = navRoot.findViewById(R.id.bar);
        if (bar == null) return;

        if (!isStayVisible()) {
            homeButton.setVisibility(View.GONE);
            setLayoutBackground(bar, Color.TRANSPARENT);

            if (bar.getOrientation() == LinearLayout.VERTICAL) {
                bar.setTranslationX(0);
            } else {
                bar.setTranslationY(0);
            }
            int touchSize = getTouchSize();
            updateLayoutSize(barHeight < touchSize ? barHeight : touchSize);
            animatingHide = false;
        }
    }

    /**
     * Stores the third command field under the key plus "sp", only for codes 17 and 24. Commands
     * with fewer fields store nothing and leave any earlier string in place.
     */
    private void saveSpecialAction(String actionString, int action, String[] argumentsArray, SharedPreferences sharedPref) {
        if (argumentsArray.length < 3) {
            return;
        }

        if (action == 17 || action == 24) {
            sharedPref.edit()
                    .putString(actionString + "sp", argumentsArray[2])
                    .apply();
        }
    }

    /**
     * Maps a gesture position to its saved string: 1 long press, 2 up, 3 down, 4 right, 5 tap, and
     * anything else swipe left. With no saved string, it falls back to an intent URI built from
     * separate package and class preferences. It returns null when neither exists.
     */
    private String getActionString(int buttonType) {
        String key;
        if (buttonType == 1) {
            key = "longClickValue2sp";
        } else if (buttonType == 2) {
            key = "swipeUpValue2sp";
        } else if (buttonType == 3) {
            key = "swipeDownValue2sp";
        } else if (buttonType == 4) {
            key = "swipeRightValue2sp";
        } else if (buttonType == 5) {
            key = "shortClickValue2sp";
        } else {
            key = "swipeLeftValue2sp";
        }

        SharedPreferences sp = getSharedPreferences("app", Context.MODE_PRIVATE);
        String fullString = sp.getString(key, null);
        if (fullString == null) {
            fullString = getIntentFromPrefs(buttonType, sp);
        }

        return fullString;
    }

    /**
     * The class key is the package key plus "cl", for example "swipeUpValueap" and
     * "swipeUpValueapcl". Both must be present, and the result is the intent's URI form with flags
     * 0.
     */
    private String getIntentFromPrefs(int buttonType, SharedPreferences sp) {
        String packageKey, classKey;

        if (buttonType == 1) {
            packageKey = "longClickValueap";
        } else if (buttonType == 2) {
            packageKey = "swipeUpValueap";
        } else if (buttonType == 3) {
            packageKey = "swipeDownValueap";
        } else if (buttonType == 4) {
            packageKey = "swipeRightValueap";
        } else if (buttonType == 5) {
            packageKey = "shortClickValueap";
        } else {
            packageKey = "swipeLeftValueap";
        }
        classKey = packageKey + "cl";

        String pkg = sp.getString(packageKey, null);
        String className = sp.getString(classKey, null);

        if (pkg != null && className != null) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, className));
            return intent.toUri(0);
        }
        return null;
    }

    /**
     * Default for "sbYPos": 10 when not docked, which loadSettings turns into an offset of 0. When
     * docked, it is 50 minus half the navigation bar height in dp, clamped to 0..100. Example: 126
     * px at density 3 is 42 dp, which gives 29.
     */
    private int getDefaultYPos() {
        if (navBarHeight <= 0) {
            return 10;
        }
        int value = (int) (50 - DimenUtil.pxToDp(navBarHeight, this) / 2);
        if (value < 0) {
            return 0;
        } else if (value > 100) {
            return 100;
        } else {
            return value;
        }
    }

    /**
     * Collapsed strip thickness in dp. updateLayoutSize treats an argument equal to this value as
     * the collapsed case.
     */
    private int getTouchSize() {
        switch (sensitivityLevel) {
            case 2: return 16;
            case 3: return 24;
            default: return 8;
        }
    }

    /**
     * Mode 4 follows the live rotation: 90 degrees gives RIGHT and 270 gives LEFT. Other
     * rotations, other modes and non-side layouts give BOTTOM.
     */
    private int computeGravity(boolean sideMode) {
        if (!sideMode) return Gravity.BOTTOM;
        switch (landscapeMode) {
            case 1: return Gravity.LEFT;
            case 2: return Gravity.RIGHT;
            case 4: {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                if (wm != null && wm.getDefaultDisplay() != null) {
                    int rot = wm.getDefaultDisplay().getRotation();
                    if (rot == Surface.ROTATION_90) return Gravity.RIGHT;
                    if (rot == Surface.ROTATION_270) return Gravity.LEFT;
                }
                return Gravity.BOTTOM;
            }
            default: return Gravity.BOTTOM;
        }
    }

    /**
     * Reads the key ending in "2" when present. Otherwise it reads the key without its last
     * character and converts that value with mapLegacyAction; for example, "swipeUpValue" 4 gives
     * -1. It returns def when neither key exists.
     */
    private int getActionPref(SharedPreferences sp, String key, int def) {
        if (sp.contains(key)) {
            return sp.getInt(key, def);
        }
        String oldKey = key.substring(0, key.length() - 1);
        if (sp.contains(oldKey)) {
            return mapLegacyAction(sp.getInt(oldKey, 1));
        }
        return def;
    }

    /**
     * Converts codes stored under the older keys. Values 2 to 4 become negative codes, 5 to 21
     * shift down by 3, and all others, including 1, pass through unchanged.
     */
    private int mapLegacyAction(int old) {
        switch (old) {
            case 2: return -3;
            case 3: return -2;
            case 4: return -1;
            case 5: return 2;
            case 6: return 3;
            case 7: return 4;
            case 8: return 5;
            case 9: return 6;
            case 10: return 7;
            case 11: return 8;
            case 12: return 9;
            case 13: return 10;
            case 14: return 11;
            case 15: return 12;
            case 16: return 13;
            case 17: return 14;
            case 18: return 15;
            case 19: return 16;
            case 20: return 17;
            case 21: return 18;
            default: return old;
        }
    }

    /**
     * Reads every field from the "app" preferences, using docked or non-docked defaults, so
     * navBarHeight must be loaded first. It also posts or cancels the notification. When not
     * floating it registers the display listener again, and unregistering first avoids a double
     * registration.
     */
    private void loadSettings() {
        boolean docked = navBarHeight > 0;
        SharedPreferences sp = getSharedPreferences("app", Context.MODE_PRIVATE);
        hostPackage = getString(R.string.hostPackage);
        // floatConfig is recreated on every load, so drag state held by the previous instance is
        // discarded.
        if (hostPackage.equals("nu.taltatia.float")) {
            floatConfig = new FloatPositioner();
            floatConfig.vertical = sp.getBoolean("isVertical", false);
        } else {
            floatConfig = null;
        }

        switchOn = sp.getBoolean("switchOn", true);

        vibrateEnabled = sp.getBoolean("isVibrate", false);
        vibrateLevel = sp.getInt("vibrateInt", 4);

        vSwipeUpAction = sp.getInt("vSwipeUp", 0);
        hSwipeUpAction = sp.getInt("hSwipeUp", 0);

        landscapeMode = sp.getInt("landscapeValue", docked ? 4 : 2);
        sensitivityLevel = sp.getInt("sensitivityLevel", 1);
        // Migration: without "autoHideSec", docked installs get 2, and the older "isAutoHide" flag
        // maps to 5 or else 0. The result is saved, so this branch runs only once.
        if (!sp.contains("autoHideSec")) {
            boolean isAutoHide = sp.getBoolean("isAutoHide", false);
            autoHideSeconds = docked ? 2 : isAutoHide ? 5 : 0;
            sp.edit()
                    .putInt("autoHideSec", autoHideSeconds)
                    .apply();
        } else {
            autoHideSeconds = sp.getInt("autoHideSec", docked ? 2 : 0);
        }
        showInPortrait = sp.getBoolean("isShowSetP", true);
        showInLandscape = sp.getBoolean("isShowSetL", true);
        showInFullscreen = sp.getBoolean("isShowSetF", true);
        lockBarPortrait = sp.getBoolean("isLockBarP", docked);
        lockBarLandscape = sp.getBoolean("isLockBarL", docked);
        lockBarFullscreen = sp.getBoolean("isLockBarF", false);

        barWidth = sp.getInt("sbWidth", docked ? 35 : 50);
        // The stored values are unscaled; the next lines apply the same conversions as the
        // "sbHeight" and "sbYPos" commands.
        barHeight = sp.getInt("sbHeight", docked ? 70 : 100);
        barHeight = (int) (barHeight * 32 / 100.0);
        barYOffset = sp.getInt("sbYPos", getDefaultYPos());
        barYOffset = (int) DimenUtil.dpToPx((barYOffset - 10) * 2, this);
        int defTheme = docked ? ContextCompat.getColor(this, R.color._85_455A64) : Color.argb(85, 0, 0, 0);

        bgColor = sp.getInt("colorBg", defTheme);
        btnColor = sp.getInt("colorBtn", Color.WHITE);

        swipeLeftAction = getActionPref(sp, "swipeLeftValue2", -3);
        longClickAction = getActionPref(sp, "longClickValue2", 1);
        swipeUpAction = getActionPref(sp, "swipeUpValue2", -1);
        swipeDownAction = getActionPref(sp, "swipeDownValue2", 1);
        swipeRightAction = getActionPref(sp, "swipeRightValue2", 1);
        shortClickAction = getActionPref(sp, "shortClickValue2", -2);

        backIconIndex = sp.getInt("backIconIndex", 0);
        homeIconIndex = sp.getInt("homeIconIndex", 100);
        recentIconIndex = sp.getInt("recentIconIndex", 200);

        isReverseBtn = sp.getBoolean("isReverseBtn", false);

        showNotification(sp.getBoolean("isShowNoti", false));

        if (floatConfig == null) {
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
                // A null handler delivers the callbacks on the calling thread's looper.
                displayManager.registerDisplayListener(displayListener, null);
            }
        }
    }

    /**
     * True only for a landscape flag combined with mode 1, 2 or 4; any other mode value keeps the
     * bottom layout.
     */
    private boolean isSideLandscape(boolean isLandscape) {
        if (isLandscape) {
            if (landscapeMode == 1 || landscapeMode == 2 || landscapeMode == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts status notification 556, built from switchOn, when asked and allowed. Otherwise it
     * cancels it, so missing access also clears one already shown.
     */
    private void showNotification(boolean isShow) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (isShow && NotificationAccess.isAllowed(this)) {
                notificationManager.notify(556, new NotificationFactory().buildStatusNotification(this, switchOn));
            } else {
                notificationManager.cancel(556);
            }
        }
    }

    /**
     * Posts notification 557, built with a window context for the default display; below Android S
     * it does nothing.
     */
    private void showOverlayNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Display display = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        Context displayContext = createDisplayContext(display);
        Context context = displayContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        if (notificationManager != null) {
            notificationManager.notify(557, new NotificationFactory().buildOverlayNotification(context));
        }

    }

    /**
     * When docked, resizes the home button along the bar: its height for a vertical bar, its width
     * for a horizontal one. Otherwise it resizes the bar itself the same way. No rebuild is
     * needed.
     */
    private void updateBarWidth(int value) {
        if (navRoot == null) return;
        LinearLayout bar = navRoot.findViewById(R.id.bar);
        if (navBarHeight > 0) {
            ViewGroup.LayoutParams params = homeButton.getLayoutParams();
            int widthPx = FloatPositioner.widthToPixels(value, this);
            if (bar.getOrientation() == LinearLayout.VERTICAL) {
                params.height = widthPx;
            } else {
                params.width = widthPx;
            }
            homeButton.setLayoutParams(params);
        } else {
            if (bar != null) {
                ViewGroup.LayoutParams params = bar.getLayoutParams();
                int widthPx = FloatPositioner.widthToPixels(value, this);
                if (bar.getOrientation() == LinearLayout.VERTICAL) {
                    params.height = widthPx;
                } else {
                    params.width = widthPx;
                }
                bar.setLayoutParams(params);
            }
        }
    }

    /**
     * Sizes the bar either full or collapsed. When docked, a touchSize equal to getTouchSize()
     * means collapsed: the thickness becomes that many dp, otherwise the navigation bar height. A
     * collapsed bar with a shrink variant set gets a wrapping window and a default-size length;
     * otherwise both stay full length. Non-docked bars only change thickness, to half of touchSize
     * + 5 dp.
     */
    private void updateLayoutSize(int touchSize) {
        if (navRoot == null) return;

        LinearLayout bar = navRoot.findViewById(R.id.bar);
        if (bar == null) return;
        ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();

        if (navBarHeight > 0) {
            boolean isTouchSize = touchSize == getTouchSize();
            if (bar.getOrientation() == LinearLayout.VERTICAL) {
                // pxToDp and dpToPx round-trip navBarHeight, truncating it to whole dp.
                layoutParams.width = (int) DimenUtil.dpToPx(isTouchSize ? getTouchSize() : (int) DimenUtil.pxToDp(navBarHeight, this), this);

                WindowManager.LayoutParams params = (WindowManager.LayoutParams) navRoot.getLayoutParams();
                if (params != null) {
                    params.height = !isTouchSize || vSwipeUpAction == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.gravity = computeGravity(true);
                }
                // Gravity is recomputed here, so a bar that follows rotation stays on the current
                // side.
                updateWindowLayout(params);

                layoutParams.height = !isTouchSize || vSwipeUpAction == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDimensionPixelSize(R.dimen.default_touch_size);
            } else {
                layoutParams.height = (int) DimenUtil.dpToPx(isTouchSize ? getTouchSize() : (int) DimenUtil.pxToDp(navBarHeight, this), this);

                WindowManager.LayoutParams params = (WindowManager.LayoutParams) navRoot.getLayoutParams();
                if (params != null) {
                    params.width = !isTouchSize || hSwipeUpAction == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.gravity = computeGravity(false);
                }
                updateWindowLayout(params);

                layoutParams.width = !isTouchSize || hSwipeUpAction == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDimensionPixelSize(R.dimen.default_touch_size);

            }
        } else {
            if (bar.getOrientation() == LinearLayout.VERTICAL) {
                layoutParams.width = (int) DimenUtil.dpToPx(touchSize + 5, this) / 2;
            } else {
                layoutParams.height = (int) DimenUtil.dpToPx(touchSize + 5, this) / 2;
            }
        }

        bar.setLayoutParams(layoutParams);
    }

    /**
     * When docked, only the cross-axis padding changes, using the same formula as rebuildBar.
     * Otherwise the bar thickness becomes half of value + 5 dp.
     */
    private void updateBarHeight(int value) {
        if (navRoot == null) return;

        LinearLayout bar = navRoot.findViewById(R.id.bar);
        if (bar == null) return;

        if (navBarHeight > 0) {
            int scale = (int) ((100 - (value * 100 / 64.0 - 4)) * navBarHeight / 200.0);
            if (bar.getOrientation() == LinearLayout.VERTICAL) {
                homeButton.setPadding(scale, homeButton.getPaddingTop(), scale, homeButton.getPaddingBottom());
            } else {
                homeButton.setPadding(homeButton.getPaddingLeft(), scale, homeButton.getPaddingRight(), scale);
            }
        } else {
            ViewGroup.LayoutParams params = bar.getLayoutParams();
            if (bar.getOrientation() == LinearLayout.VERTICAL) {
                params.width = (int) DimenUtil.dpToPx(value + 5, this) / 2;
            } else {
                params.height = (int) DimenUtil.dpToPx(value + 5, this) / 2;
            }
            bar.setLayoutParams(params);
        }
    }

    /**
     * Recomputes the window offset as rebuildBar does: the raw value when docked, or else a third
     * of it clamped at 50 minus the bar height in pixels. The window is updated only when x or y
     * actually changed.
     */
    private void updateBarOffset(int value) {
        if (navRoot == null) return;

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) navRoot.getLayoutParams();
        if (params != null) {
            int closeX, closeY;
            closeX = params.x;
            closeY = params.y;

            int gravity = params.gravity;
            int yPos;
            if (navBarHeight > 0) {
                yPos = value;
            } else {
                int navBarSize = (int) DimenUtil.dpToPx(barHeight, this);
                yPos = value / 3;
                if (yPos < -navBarSize + 50) {
                    yPos = -navBarSize + 50;
                }
            }
            if (gravity == Gravity.BOTTOM) {
                params.y = yPos;
            } else {
                params.x = yPos;
            }

            if (closeX != params.x || closeY != params.y) {
                updateWindowLayout(params);
            }
        }
    }

    /**
     * Applies params without first checking that the root is attached; a failed update rebuilds
     * the bar.
     */
    private void updateWindowLayout(WindowManager.LayoutParams params) {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm == null) return;

        try {
            wm.updateViewLayout(navRoot, params);
        } catch (Exception e) {
            rebuildBar(isReverseBtn);
        }
    }
}
