/*
 * Slider preference for a vertical position percentage kept under "sbYPos" in the "app" shared
 * preferences. The slider step is the percentage itself, and each change is written at once rather
 * than on release. When "sbYPos" is unset, computeDefaultPosition derives a fallback from "h" in
 * "test". Changes are spoken through the accessibility manager rather than through the bar's
 * content description.
 */
package nu.taltatia.bar.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import nu.taltatia.bar.R;
import util.DimenUtil;

public class YPositionPreference extends Preference {
    private TextView valueView;
    private SeekBar seekBar;
    private SharedPreferences preferences;
    private int progress = 10;

    public YPositionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadSettings();
    }

    public YPositionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadSettings();
    }

    /**
     * Fallback used when "sbYPos" is unset. It is 10 when "test" has no positive "h". Otherwise it
     * is 50 minus half of DimenUtil.pxToDp(h), e.g. a result of 20 gives 40.
     */
    private int computeDefaultPosition() {
        int navBarHeight = getContext().getSharedPreferences("test", Context.MODE_PRIVATE).getInt("h", 0);

        if (navBarHeight <= 0) {
            return 10;
        }

        // The cast truncates toward zero: a pxToDp result of 15.5 gives 50 - 7.75 = 42.25, so 42.
        int defaultValue = (int) (50f - DimenUtil.pxToDp(navBarHeight, getContext()) / 2f);
        // Clamps to the range 0 to 100, so -5 becomes 0 and 120 becomes 100.
        return defaultValue >= 0 ? (defaultValue <= 100) ? defaultValue : 100 : 0;
    }

    private void loadSettings() {
        // setVisible(false) runs only when "hasSoftKey" is true in "test".
        if (getContext().getSharedPreferences("test", Context.MODE_PRIVATE).getBoolean("hasSoftKey", false)) {
            setVisible(false);
        }

        if (null == preferences) {
            preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        }
        this.progress = preferences.getInt("sbYPos", computeDefaultPosition());

        // With framework persistence off, the listener's "sbYPos" writes are the only stored copy.
        setPersistent(false);
    }

    /**
     * Builds a standalone announcement event carrying the given text. It sends the event only when
     * the accessibility manager exists and is enabled.
     */
    private void announceValue(String value) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            AccessibilityEvent announcement = AccessibilityEvent.obtain();
            announcement.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            announcement.setContentDescription(value);
            announcement.setClassName(getClass().getName());
            announcement.setPackageName(getContext().getPackageName());
            accessibilityManager.sendAccessibilityEvent(announcement);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        valueView = (TextView) view.findViewById(R.id.value);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seek) { }
            public void onStopTrackingTouch(SeekBar seek) { }
            public void onProgressChanged(SeekBar seek, int newProgress, boolean fromTouch) {
                // There is no mapping here: the step is the percentage, so step 40 shows "40%".
                progress = newProgress;
                String yOffset = progress + "%";
                valueView.setText(yOffset);
                announceValue("sbYPos," + progress);
                if (null == preferences) {
                    preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
                }
                // Saves on every change, including one caused by setProgress during binding, since
                // onStopTrackingTouch does nothing.
                preferences.edit().putInt("sbYPos", progress).apply();
            }
        });

        // Fires onProgressChanged only when the bar shows a different step, which then sets the
        // label and rewrites the same value.
        seekBar.setProgress(progress);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, 100);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        if (null == preferences) {
            preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        }
        // Same read as loadSettings, so the passed default plays no part.
        this.progress = preferences.getInt("sbYPos", computeDefaultPosition());
    }
}
