/*
 * Shows two spinners in its own row layout, one per bar orientation, each selecting an index into
 * its string array. A change in either spinner stores both values, describes and announces the row
 * for accessibility, then tells the listener. setArea sets both values from outside and rebinds
 * without saving.
 */
package nu.taltatia.bar.swipeup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import nu.taltatia.bar.R;

/**
 * How a hidden bar leaves, for the vertical and the horizontal bar: 0 slide only, 1 shrink toward
 * top/left, 2 shrink toward bottom/right. A choice is saved as "vSwipeUp"/"hSwipeUp" and
 * announced as "vhSwipeUp,v,h".
 */
public class SwipeUpAreaPreference extends Preference {

    public interface OnAreaChangeListener {
        /**
         * A default body, so a listener need not do anything.
         */
        default void onAreaChange(int vertical, int horizontal) {
        }
    }

    /**
     * Spinner positions, not pixels; 0 until setArea is called.
     */
    private int vertical;
    private int horizontal;
    private OnAreaChangeListener listener;

    public SwipeUpAreaPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_swipe_up_area);
    }

    public void setArea(int vertical, int horizontal) {
        this.vertical = vertical;
        this.horizontal = horizontal;
        // Rebinds, which resets both spinners to these positions.
        notifyChanged();
    }

    public void setOnAreaChangeListener(OnAreaChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        bindChoice((Spinner) holder.findViewById(R.id.verticalArea), R.array.swipe_up_vertical, true, holder.itemView);
        bindChoice((Spinner) holder.findViewById(R.id.horizontalArea), R.array.swipe_up_horizontal, false, holder.itemView);
    }

    private void bindChoice(Spinner spinner, int entries, final boolean forVertical, final View row) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // false skips the selection animation.
        spinner.setSelection(forVertical ? vertical : horizontal, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the spinner that fired changes its value; the other keeps its own. Example:
                // from vertical 0 and horizontal 2, choosing 1 in the vertical spinner gives v 1
                // and h 2.
                int v = forVertical ? position : vertical;
                int h = forVertical ? horizontal : position;
                // The spinner also reports the selection it was bound with.
                if (v == vertical && h == horizontal) {
                    return;
                }
                vertical = v;
                horizontal = h;
                getContext().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                        .putInt("vSwipeUp", v).putInt("hSwipeUp", h).apply();
                // In that example the description becomes "vhSwipeUp,1,2".
                row.setContentDescription("vhSwipeUp," + v + "," + h);
                row.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                if (listener != null) {
                    listener.onAreaChange(v, h);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
