/*
 * Checks that the splash activity starts its next screen exactly once and then finishes, both when
 * no ad is loaded and when one is shown first. open() builds the activity with its three extras
 * but stops after create, so a test can still post work to the main looper before start.
 * forwardedOnce() then drives the activity to visible and checks the single start. The ad test
 * posts a probe between those two steps to confirm nothing was started while the ad was on screen.
 */
package nu.ixvolin.mylibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nu.taltatia.bar.R;

@RunWith(RobolectricTestRunner.class)
public class NewSplashScreenLayoutAdmobActivityTest {
    /**
     * The intent the splash should forward to. It is passed to the activity as a URI string from
     * toUri(0), and only its component is compared afterwards.
     */
    private final Intent next = new Intent().setClassName("nu.taltatia.bar", "nu.taltatia.bar.activity.MainActivity");


    @After
    public void noFill() {
        // Clears any fill a test set, so every test starts with no fill regardless of run order.
        MobileAds.setTestFill(null, null);
    }

    /** Created: the ad's load result waits on the main looper until the screen is shown. */
    private ActivityController<NewSplashScreenLayoutAdmobActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSplashScreenLayoutAdmobActivity.class)
                .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_LAYOUT_ID, R.layout.layout)
                .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_NEXT_INTENT_URI, next.toUri(0))
                .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_AD_UNIT_ID, "unit");
        // Only create() runs here. The caller decides when start, resume and visible follow, which
        // leaves room to post to the main looper in between.
        return Robolectric.buildActivity(NewSplashScreenLayoutAdmobActivity.class, intent).create();
    }

    private void forwardedOnce(ActivityController<NewSplashScreenLayoutAdmobActivity> splash) {
        splash.start().resume().visible();
        // getNextStartedActivity removes the intent it returns. The first call must yield the next
        // screen's component, and the call two lines down must then find nothing left.
        assertEquals(next.getComponent(), shadowOf(splash.get()).getNextStartedActivity().getComponent());
        assertTrue(splash.get().isFinishing());
        // Null here proves there was no second start of the next screen or of anything else.
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void withoutAnAdTheSplashGoesOnAtOnce() {
        forwardedOnce(open());
    }

    @Test
    public void withAnAdTheSplashGoesOnOnceItIsDismissed() {
        MobileAds.setTestFill("Open", "Ad");
        ActivityController<NewSplashScreenLayoutAdmobActivity> splash = open();
        // Runs after the ad's load result and before the dismissal that the shown ad posts.
        List<Intent> whileShown = new ArrayList<>();
        // peekNextStartedActivity leaves the started intent in place, so forwardedOnce can still
        // consume it afterwards. The probe records null if nothing had been started when it ran.
        new Handler(Looper.getMainLooper()).post(() -> whileShown.add(shadowOf(splash.get()).peekNextStartedActivity()));
        forwardedOnce(splash);
        // A single null means the probe ran exactly once and saw no start while the ad was shown.
        assertEquals(Collections.singletonList(null), whileShown);
    }
}
