/*
 * A preference row whose widget area shows a colour swatch painted from the color field. A click
 * finds the hosting FragmentActivity and opens ColorPickerDialog, handing it this preference and
 * the current colour. The field changes only through setColor.
 */
package nu.taltatia.bar.jammy;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import nu.taltatia.bar.R;

/**
 * Shows its colour in a swatch. A click opens ColorPickerDialog; a pick goes to the colour
 * listener and then to the preference change listener, as an int.
 */
public class ColorPreference extends Preference {

    public interface OnColorChangeListener {
        void onColorChange(ColorPickerDialog dialog, int color);
    }

    /**
     * White until setColor is called.
     */
    private int color = Color.WHITE;
    private OnColorChangeListener colorListener;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_color);
    }

    public void setColor(int color) {
        this.color = color;
        // Rebinds the row so the swatch repaints.
        notifyChanged();
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        colorListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.findViewById(R.id.colorSwatch).setBackgroundColor(color);
    }

    @Override
    protected void onClick() {
        // The preference screen's context wraps the activity in its theme.
        Context context = getContext();
        // Unwraps ContextWrapper layers until it reaches the FragmentActivity that owns the
        // fragment manager.
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.preference = this;
        dialog.color = color;
        // The dialog is tagged with the preference's key.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), getKey());
    }

    void onColorPicked(ColorPickerDialog dialog, int picked) {
        if (colorListener != null) {
            colorListener.onColorChange(dialog, picked);
        }
        // The colour listener runs first, then the change listener gets the colour as an Integer.
        // Neither step updates color, so the swatch changes only if a listener calls setColor.
        callChangeListener(picked);
    }
}
