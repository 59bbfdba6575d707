/*
 * Multi-select list preference that writes a short summary of the chosen values into the row's
 * text view with id text each time the row is bound. Values are read as indices into the entry
 * labels. The summary is "Disabled" for no values, the full label for one value, and first letters
 * joined by slashes for several.
 */
package nu.taltatia.bar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceViewHolder;

import java.util.Set;

import nu.taltatia.bar.R;

public class WidgetMultiSelectListPreference extends MultiSelectListPreference {

    private TextView valueView = null;

    public WidgetMultiSelectListPreference(Context context) {
        super(context);
    }

    public WidgetMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetMultiSelectListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WidgetMultiSelectListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    private void updateSummary() {
        if (valueView != null) {
            Set<String> values = getValues();

            StringBuilder result = new StringBuilder();

            if (values.size() == 0) {
                result.append("Disabled");
            } else {
                CharSequence[] entries = getEntries();
                if (entries != null) {
                    for (String value : values) {
                        try {
                            int index = Integer.parseInt(value);
                            // An index past the end of the entries is skipped without adding a
                            // separator.
                            if (index < entries.length) {
                                // The size counts all values, so a single value that is not a
                                // valid index leaves the text empty.
                                if (values.size() == 1) {
                                    result.append(entries[index]);
                                } else {
                                    // An empty label adds only the separator.
                                    if (entries[index].length() > 0) {
                                        result.append(entries[index].charAt(0));
                                    }
                                    result.append('/');
                                }
                            }
                        } catch (NumberFormatException e) {
                            // values that are not indices are skipped
                        }
                    }
                    // Drops the trailing slash. With entries "Portrait orientation" and "Landscape
                    // orientation" and values "0" and "1", iterated in that order, the result
                    // "P/L/" is shown as "P/L".
                    if (values.size() > 1 && result.length() > 0) {
                        result.deleteCharAt(result.length() - 1);
                    }
                }
            }

            // Trims these words from the result, so a single "Portrait orientation" shows as
            // "Portrait".
            valueView.setText(result.toString().replace(" orientation", "").replace(" mode", ""));

        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        valueView = (TextView) holder.findViewById(R.id.text);
        updateSummary();
    }

}
