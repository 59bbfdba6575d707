/*
 * Converts bar size settings to pixels and keeps a floating window's x and y offsets inside the
 * display. The offsets are measured from a bottom-centred origin. Every method reads the display
 * metrics when it is called, so the results follow rotation.
 */
package app.attr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Size and position of the bar. The instance fields hold a floating window's drag state.
 */
public class FloatPositioner {
    public boolean vertical;
    public boolean moved;
    public int startX;
    public int startY;
    public float touchX;
    public float touchY;

    /**
     * A percentage of the display's short side, so the bar keeps its length when rotated.
     */
    public static int widthToPixels(int percent, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: on a 1080 by 2340 display, 50 percent gives 1080 * 50 / 100 = 540. Multiplying
        // first keeps integer division from losing precision early.
        return Math.min(metrics.widthPixels, metrics.heightPixels) * percent / 100;
    }

    /**
     * Keeps a bottom-centred window on screen: x within half the free width each way, y between
     * the bottom edge and the top.
     */
    public static void clampToScreen(WindowManager.LayoutParams params, ViewGroup.LayoutParams bar, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // MATCH_PARENT and WRAP_CONTENT sizes are negative, so they count as zero here. Example: a
        // display 1080 wide with a bar 400 wide gives maxX 340, and an x of 500 becomes 340.
        int maxX = Math.max(0, (metrics.widthPixels - Math.max(bar.width, 0)) / 2);
        int maxY = Math.max(0, metrics.heightPixels - Math.max(bar.height, 0));
        params.x = Math.max(-maxX, Math.min(maxX, params.x));
        params.y = Math.max(0, Math.min(maxY, params.y));
    }

    /**
     * Places the window at the saved "percentX"/"percentY" (50/50 is the centre) of the free area.
     */
    public void restorePosition(WindowManager.LayoutParams params, ViewGroup.LayoutParams bar, Context context) {
        SharedPreferences sp = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int freeX = metrics.widthPixels - Math.max(bar.width, 0);
        int freeY = metrics.heightPixels - Math.max(bar.height, 0);
        // Example: a free width of 540 and percentX 75 give x = 25 / 100 * 540 = 135. A percentX
        // of 0 gives -270, the left limit.
        params.x = (int) ((sp.getFloat("percentX", 50) - 50) / 100 * freeX);
        params.y = (int) (sp.getFloat("percentY", 50) / 100 * freeY);
    }
}
