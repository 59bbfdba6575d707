package nu.ixvolin.mylibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nu.taltatia.bar.R;

@RunWith(RobolectricTestRunner.class)
public class NewSplashScreenLayoutAdmobActivityTest {

    @After
    public void noFill() {
        MobileAds.setTestFill(null, null);
    }

    private static void forwardsToTheNextScreen() {
        Intent next = new Intent().setClassName("nu.taltatia.bar", "nu.taltatia.bar.activity.MainActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSplashScreenLayoutAdmobActivity.class)
                .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_LAYOUT_ID, R.layout.layout)
                .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_NEXT_INTENT_URI, next.toUri(0))
                .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_AD_UNIT_ID, "unit");
        ActivityController<NewSplashScreenLayoutAdmobActivity> splash = Robolectric.buildActivity(NewSplashScreenLayoutAdmobActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(next.getComponent(), shadowOf(splash.get()).getNextStartedActivity().getComponent());
        assertTrue(splash.get().isFinishing());
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void withoutAnAdTheSplashGoesOnAtOnce() {
        forwardsToTheNextScreen();
    }

    @Test
    public void withAnAdTheSplashGoesOnOnceItIsDismissed() {
        MobileAds.setTestFill("Open", "Ad");
        forwardsToTheNextScreen();
    }
}
