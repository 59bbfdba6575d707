/*
 * Slider preference for a vibration strength kept as a slider step under "vibrateInt" in the "app"
 * shared preferences, with 4 as the fallback step. The step is read when the preference is built
 * and in onSetInitialValue. On binding it is shown as a percentage label, and while dragging it is
 * tracked in memory. It is written back when the bar is released.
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

public class VibratePreference extends Preference {
    private TextView valueView;
    private SeekBar seekBar;
    private SharedPreferences preferences;
    /**
     * Slider step, not the shown percentage; step 4 is labelled 100%.
     */
    private int progress = 4;

    public VibratePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadSettings();
    }

    public VibratePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadSettings();
    }

    private void loadSettings() {

        preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        progress = preferences.getInt("vibrateInt", 4);

        // With framework persistence off, the "vibrateInt" entry written by onStopTrackingTouch is
        // the only stored copy.
        setPersistent(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        valueView = (TextView) view.findViewById(R.id.value);
        seekBar = (SeekBar) view.findViewById(R.id.seekbarVibrate);

        // Held in a variable so that binding can call onProgressChanged directly below.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seek) { }
            public void onStopTrackingTouch(SeekBar seek) {
                if (null == preferences) {
                    preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
                }
                preferences.edit().putInt("vibrateInt", progress).apply();
            }
            public void onProgressChanged(SeekBar seek, int newProgress, boolean fromTouch) {
                // Each step is 25%, so step 3 shows 75%, while steps 0 and 7 are replaced below.
                int percent = newProgress * 25;
                // set minimum value to 1%
                if (percent == 0) {
                    percent = 1;
                } else { // the last step is shown as 200%
                    if (percent == 175) {
                        percent = 200;
                    }
                }
                String vibration = percent + "%";
                valueView.setText(vibration);
                // The description carries the raw step, not the percentage, and is then announced
                // for accessibility.
                seekBar.setContentDescription("vibrateInt," + newProgress);
                seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                // Assigned after the label is set, so onStopTrackingTouch saves the step last
                // reported by the bar.
                progress = newProgress;
            }
        };
        seekBar.setOnSeekBarChangeListener(listener);

        // The stored step is used directly, with no conversion as in the size sliders. A step
        // the slider already shows gets no change callback, so its label is set here.
        if (seekBar.getProgress() == this.progress) {
            listener.onProgressChanged(seekBar, this.progress, false);
        }
        // When the step differs, this fires onProgressChanged, which sets the label and the field.
        seekBar.setProgress(this.progress);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, 4);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        if (null == preferences) {
            preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        }
        this.progress = preferences.getInt("vibrateInt", 4);
    }
}
