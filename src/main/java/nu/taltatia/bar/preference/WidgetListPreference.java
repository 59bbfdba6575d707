/*
 * List preference that also shows the label of the chosen entry in the row's text view with id
 * text.
 */
package nu.taltatia.bar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import nu.taltatia.bar.R;

public class WidgetListPreference extends ListPreference {

    private TextView valueView = null;

    public WidgetListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        valueView = (TextView) holder.findViewById(R.id.text);
        updateSummary();
    }


    /**
     * Does nothing before a row has been bound, because valueView is set only in onBindViewHolder.
     */
    public void updateSummary() {
        if (valueView != null) {
            valueView.setText(getEntry());
        }
    }
}
