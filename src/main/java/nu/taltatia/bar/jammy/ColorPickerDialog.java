/*
 * Edits one colour as four channel values, each on its own slider, and updates a preview and the
 * color field as any slider moves. ColorPreference sets preference and color before showing the
 * dialog. They are plain fields, not saved state, which is why onCreate closes a recreated copy.
 * OK passes the current colour back through preference.onColorPicked; Cancel passes nothing.
 */
package nu.taltatia.bar.jammy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import nu.taltatia.bar.R;

/**
 * Alpha, red, green and blue sliders over a preview of the colour. OK hands the colour to the
 * preference that opened it.
 */
public class ColorPickerDialog extends DialogFragment {
    /**
     * Slider ids in alpha, red, green, blue order, matching the values array and the argb call.
     */
    private static final int[] CHANNELS = {R.id.seekAlpha, R.id.seekRed, R.id.seekGreen, R.id.seekBlue};

    /**
     * Set by ColorPreference before show; null after the platform recreates the dialog.
     */
    ColorPreference preference;
    /**
     * Holds the starting colour, then follows the sliders as they move.
     */
    int color;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the platform (a turned screen) without the row that opened it: close, so
        // the user opens it again from the row.
        if (preference == null) {
            // With no dialog shown, onCreateDialog never runs and never reads the missing
            // preference.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_color_picker, null);
        final View preview = view.findViewById(R.id.colorPreview);
        final SeekBar[] seekBars = new SeekBar[4];
        // Example: 0x80FF0000 splits into alpha 128, red 255, green 0 and blue 0.
        int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rebuilds the whole colour from all four sliders, whichever one moved.
                color = Color.argb(seekBars[0].getProgress(), seekBars[1].getProgress(),
                        seekBars[2].getProgress(), seekBars[3].getProgress());
                preview.setBackgroundColor(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Every slider gets its start value before any listener is attached. A listener firing
        // during this loop would read slots of seekBars that are still null.
        for (int i = 0; i < 4; i++) {
            seekBars[i] = view.findViewById(CHANNELS[i]);
            seekBars[i].setProgress(values[i]);
        }
        for (SeekBar seekBar : seekBars) {
            seekBar.setOnSeekBarChangeListener(listener);
        }
        // Shows the starting colour before any slider moves.
        preview.setBackgroundColor(color);
        return new AlertDialog.Builder(getContext())
                .setTitle(preference.getTitle())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK reports the colour; Cancel leaves the preference untouched.
                        preference.onColorPicked(ColorPickerDialog.this, color);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
