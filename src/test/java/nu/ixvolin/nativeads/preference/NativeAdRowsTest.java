/*
 * Checks the native ad rows inside preference screens: a row whose load fails retries on a growing
 * delay, and an ad that loaded before its row was bound still appears once the row binds. open()
 * hosts a fragment in a bare AppCompatActivity. template() finds a row's TemplateView by going
 * from preference key, to adapter position, to view holder. shown() reads the headline text only
 * while the template is visible. The virtual clock is moved forward with idleSeconds so that
 * delayed retries fire at exact times.
 */
package nu.ixvolin.nativeads.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.settings.GestureSettingsFragment;
import app.settings.SettingsFragment;
import nu.ixvolin.nativeads.nativetemplates.TemplateView;
import nu.taltatia.bar.R;

@RunWith(RobolectricTestRunner.class)
public class NativeAdRowsTest {

    @After
    public void noFill() {
        MobileAds.setTestFill(null, null);
    }

    private static PreferenceFragmentCompat open(PreferenceFragmentCompat fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow returns only after the fragment has its views, so its list view can be read
        // right after open().
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static void idleSeconds(int seconds) {
        // Advances the main looper's clock by the given time and runs every post that falls due
        // within it, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The row's TemplateView, or null while the row is not bound. */
    private static TemplateView template(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The preference list's adapter implements PreferencePositionCallback, which maps a
        // preference key to the row position it occupies.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // This is null when the row at that position has no bound view holder, for example when it
        // is scrolled off screen.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.findViewById(R.id.templateView);
    }

    private static String shown(TemplateView template) {
        // Returns null while the template is hidden. Otherwise it reads the first child, which
        // must be a TextView, as the shown headline.
        return template.getVisibility() != View.VISIBLE ? null : ((TextView) template.getChildAt(0)).getText().toString();
    }

    /**
     * The very tall screen lets the row bind without scrolling. Timeline: the load at 0 fails, and
     * the retries at 30 and 120 s fail too, because the fill is only set at 121 s. At 269 s
     * nothing is shown yet; the third retry at 30+90+150 = 270 s succeeds, so by 271 s the
     * headline is visible.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void aFailedRowRetriesAfter30Then90Then150SecondsAndShowsTheAd() {
        PreferenceFragmentCompat fragment = open(new GestureSettingsFragment());
        idleSeconds(1);
        TemplateView template = template(fragment, "pref_native_gestures");
        idleSeconds(120);
        MobileAds.setTestFill("Headline", "Body");
        idleSeconds(148);
        assertEquals(null, shown(template));
        idleSeconds(2);
        assertEquals("Headline", shown(template));
    }

    @Test
    public void anAdThatArrivesBeforeTheRowIsBoundIsShownOnBind() {
        MobileAds.setTestFill("Early", "Body");
        PreferenceFragmentCompat fragment = open(new SettingsFragment());
        idleSeconds(1);
        // On the default screen size this row lies below the visible rows, so it has no view
        // holder yet even though the ad has already loaded.
        assertEquals(null, template(fragment, "pref_native_settings"));
        fragment.scrollToPreference("pref_native_settings");
        idleSeconds(1);
        // The ad loaded before binding is shown as soon as the row binds after the scroll; no new
        // load is required.
        assertEquals("Early", shown(template(fragment, "pref_native_settings")));
    }
}
