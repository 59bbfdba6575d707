/*
 * Converts between dp and px using the resources' display density, and detects on-screen keys by
 * comparing the real display size with the usable one.
 */
package util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public abstract class DimenUtil {

    public static float dpToPx(float dp, Context context) {
        // At density 2.0, 8 dp becomes 16 px, and pxToDp turns 16 px back into 8 dp.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Soft keys take part of the real display, so the usable display is smaller than the real one.
     */
    public static boolean hasSoftKeys(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        // Checking both dimensions catches keys along the bottom edge or a side edge.
        return real.heightPixels > usable.heightPixels || real.widthPixels > usable.widthPixels;
    }
}
