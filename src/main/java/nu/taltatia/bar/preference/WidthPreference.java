/*
 * Slider preference for a width percentage kept under "sbWidth" in the "app" shared preferences.
 * The value is read when the preference is built and again in onSetInitialValue, falling back to
 * 35 when "test" holds a positive "h" and to 50 otherwise. Binding turns the percentage into a
 * slider step. Dragging updates the label and the field, and releasing the bar stores the value.
 */
package nu.taltatia.bar.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import nu.taltatia.bar.R;

public class WidthPreference extends Preference {
    private TextView valueView;
    private SeekBar seekBar;
    private SharedPreferences preferences;
    private int progress = 50;

    public WidthPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadSettings();
    }

    public WidthPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadSettings();
    }

    private void loadSettings() {

        preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        SharedPreferences settings = getContext().getSharedPreferences("test", Context.MODE_PRIVATE);
        int navBarHeight = settings.getInt("h", 0);
        progress = preferences.getInt("sbWidth", navBarHeight > 0 ? 35 : 50);
        // With framework persistence off, the "sbWidth" entry written on release is the only
        // stored copy.
        setPersistent(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        valueView = (TextView) view.findViewById(R.id.value);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seek) { }
            // Writing happens only here, once per drag, not on every step.
            public void onStopTrackingTouch(SeekBar seek) {
                if (null == preferences) {
                    preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
                }
                preferences.edit().putInt("sbWidth", progress).apply();
            }
            public void onProgressChanged(SeekBar seek, int newProgress, boolean fromTouch) {
                // Maps a step to a percentage: step 0 gives 10, and step 13 gives ceil(24.7) + 10
                // = 35.
                progress = (int) (Math.ceil(newProgress * 1.9d) + 10);
                String width = progress + "%";
                valueView.setText(width);
                seekBar.setContentDescription("sbWidth," + progress);
                seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            }
        });

        // movement one step in rawProgress -> 1.9% in value
        int rawProgress = (int) ((progress - 10d) / 1.9);
        // This is the truncating inverse of that mapping: 50 gives (int) 21.05 = 21, and 21 maps
        // back to ceil(39.9) + 10 = 50.
        seekBar.setProgress(rawProgress);
        // A bar already at step 0 gets no change callback, so a stored 10 gets its label here.
        if (progress == 10) {
            String width = progress + "%";
            valueView.setText(width);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, 50);
    }

    /**
     * Uses the two-argument form and, like loadSettings, takes the stored value or its fallback
     * instead of the passed default.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (null == preferences) {
            preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        }
        SharedPreferences settings = getContext().getSharedPreferences("test", Context.MODE_PRIVATE);
        int navBarHeight = settings.getInt("h", 0);
        progress = preferences.getInt("sbWidth", navBarHeight > 0 ? 35 : 50);
    }
}
