/*
 * Classifies a fling by comparing its horizontal and vertical distance in screen coordinates. The
 * subclass's onSwipe result becomes the fling's result.
 */
package app.attr;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling into onSwipe with the direction of its dominant axis.
 */
public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public abstract boolean onSwipe(SwipeDirection direction);

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Without both events there is no distance; false leaves the fling unconsumed.
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getRawX() - e1.getRawX();
        float dy = e2.getRawY() - e1.getRawY();
        // Equal distances count as vertical, so dx 30 and dy -30 give up.
        if (Math.abs(dx) > Math.abs(dy)) {
            return onSwipe(dx > 0 ? SwipeDirection.right : SwipeDirection.left);
        }
        return onSwipe(dy > 0 ? SwipeDirection.down : SwipeDirection.up);
    }
}
