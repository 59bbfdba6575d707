/*
 * Slider preference for a height percentage kept under "sbHeight" in the "app" shared preferences.
 * The value is read when the preference is built and again in onSetInitialValue, falling back to
 * 70 when "test" holds a positive "h" and to 100 otherwise. Binding maps the percentage to a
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

public class HeightPreference extends Preference {
    private TextView valueView;
    private SeekBar seekBar;
    private SharedPreferences preferences;
    private int progress = 100;

    public HeightPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadSettings();
    }

    public HeightPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadSettings();
    }

    private void loadSettings() {

        preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        SharedPreferences settings = getContext().getSharedPreferences("test", Context.MODE_PRIVATE);
        int navBarHeight = settings.getInt("h", 0);
        progress = preferences.getInt("sbHeight", navBarHeight > 0 ? 70 : 100);
        // With framework persistence off, the "sbHeight" entry that this class writes on release
        // is the only stored copy.
        setPersistent(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        valueView = (TextView) view.findViewById(R.id.value);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seek) { }
            // Saves only when the bar is released, so a drag changes the label and field without a
            // write for each step.
            public void onStopTrackingTouch(SeekBar seek) {
                if (null == preferences) {
                    preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
                }
                preferences.edit().putInt("sbHeight", progress).apply();
            }
            public void onProgressChanged(SeekBar seek, int newProgress, boolean fromTouch) {
                // Maps a step to a percentage: step 0 gives 10, and step 47 gives ceil(89.3) + 10
                // = 100.
                progress = (int) (Math.ceil(newProgress * 1.9d) + 10);
                String height = progress + "%";
                valueView.setText(height);
                seekBar.setContentDescription("sbHeight," + progress);
                seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            }
        });

        // movement one step in rawProgress -> 1.9% in value
        int rawProgress = (int) ((progress - 10d) / 1.9);
        // This is the truncating inverse of the listener's mapping: 100 gives (int) 47.37 = 47,
        // which maps back to 100.
        seekBar.setProgress(rawProgress);
        // A stored 10 gives step 0. A bar already at step 0 gets no change callback from
        // setProgress, so the label is filled here.
        if (progress == 10) {
            String height = progress + "%";
            valueView.setText(height);
        }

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
        SharedPreferences settings = getContext().getSharedPreferences("test", Context.MODE_PRIVATE);
        int navBarHeight = settings.getInt("h", 0);
        this.progress = preferences.getInt("sbHeight", navBarHeight > 0 ? 70 : 100);
    }
}
