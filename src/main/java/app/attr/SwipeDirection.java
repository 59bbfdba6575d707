/*
 * The four fling directions that SwipeGestureListener reports to onSwipe.
 */
package app.attr;

public enum SwipeDirection {
    up, down, left, right
}
