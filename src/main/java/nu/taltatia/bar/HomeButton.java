/*
 * Draws a pill-shaped bar handle and turns touches on it into tap, long press, drag and four-way
 * swipe events for a HomeButtonListener. setSide chooses whether the pill stands upright and how
 * swipe directions are rotated for a bar on the left or right edge. onTouchEvent and the
 * GestureDetector callbacks share the dragging flag. It is set on each press and cleared by the
 * first swipe or long press, so a touch yields at most one of these, and a tap is reported only
 * when neither came. Drag positions are reported as offsets of at most 30 pixels from posX and
 * posY.
 */
package nu.taltatia.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.attr.SwipeDirection;
import app.attr.SwipeGestureListener;

public class HomeButton extends AppCompatImageView {

	/**
	 * Raw screen coordinates of the last press, used as the origin for drag offsets.
	 */
	public float downY;
	public float downX;
	boolean vertical;
	HomeButtonListener listener;
	/**
	 * Resting position reported to onDrag; the capped drag offset is added to it while a drag is
	 * live.
	 */
	public int posX = 0;
	public int posY = 0;
	private GestureDetector gestures;
	private boolean dragging;
	private boolean pressed = false;
	/**
	 * Edge the bar sits on; only LEFT and RIGHT change the drawing, the x sign of drags and the
	 * direction mapping.
	 */
	private int side = Gravity.BOTTOM;
	Path path = new Path();
	Paint paint = new Paint();
	RectF bounds = new RectF();
	int btnColor = Color.WHITE;

	public HomeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector();
	}

	/**
	 * The shadow is paired with a software layer for this view; calling without shadow leaves the
	 * paint and layer type as they were.
	 */
	public void setSide(int side, boolean shadow) {
		this.side = side;
		vertical = side == Gravity.LEFT || side == Gravity.RIGHT;
		if (shadow) {
			paint.setShadowLayer(2, 0, 1, Color.BLACK);
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	// Draws a rounded pill, standing upright when the bar is on a side edge
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pressed) {
			// Subtracting 0x55000000 lowers the alpha byte, so the default white 0xFFFFFFFF
			// becomes 0xAAFFFFFF while pressed.
			paint.setColor(btnColor - 0x55000000);
		} else {
			paint.setColor(btnColor);
		}

		int w = getWidth();
		int h = getHeight();
		int paddingRight = getPaddingRight();
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		// r is half the inner height, the radius of the end caps; with h 40 and padding 4 top and
		// bottom, r is 16.
		int r = (h - paddingTop - paddingBottom) / 2;

		path.reset();
		if (vertical) {
			// Upright pill: hr is half the inner width, and the path runs down the right side,
			// across the bottom cap, up the left side and over the top cap.
			int hr = (w - paddingLeft - paddingRight) / 2;

			path.moveTo(w - paddingRight, paddingTop + hr);
			path.lineTo(w - paddingRight, h - hr - paddingBottom);
			bounds.set(paddingLeft, h - hr * 2 - paddingBottom, w - paddingRight, h - paddingBottom);
			path.arcTo(bounds, 0, 180);
			path.lineTo(paddingLeft, paddingTop + hr);
			bounds.set(paddingLeft, paddingTop, w - paddingRight, paddingTop + hr * 2);
			path.arcTo(bounds, 180, 180);
		} else {
			// Flat pill: top edge, right cap swept from 270 degrees, bottom edge, left cap swept
			// from 90. With w 100, no side padding and r 16, the top edge runs from x 16 to 84.
			path.moveTo(paddingLeft + r, paddingTop);
			path.lineTo(w - r - paddingRight, paddingTop);
			bounds.set(w - r * 2 - paddingRight, paddingTop, w - paddingRight, h - paddingBottom);
			path.arcTo(bounds, 270, 180);
			path.lineTo(paddingLeft + r, h - paddingBottom);
			bounds.set(paddingLeft, paddingTop, paddingLeft + r * 2, h - paddingBottom);
			path.arcTo(bounds, 90, 180);
		}
		path.close();
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw coordinates are screen based, so the origin stays valid if the view moves during
			// the drag.
			downX = event.getRawX();
			downY = event.getRawY();
			dragging = true;
			pressed = true;
			this.invalidate();
			gestures.onTouchEvent(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			// After a swipe or long press has cleared dragging, later moves in the same touch are
			// ignored.
			if (!dragging) {
				return true;
			}
			// The drag is capped at 30 pixels; reaching the cap counts as a swipe
			int dx = (int) (event.getRawX() - downX);
			int dy = (int) (event.getRawY() - downY);
			if (dx < 0) {
				dx = Math.max(dx, -30);
			} else {
				dx = Math.min(dx, 30);
			}
			if (dy < 0) {
				dy = Math.max(dy, -30);
			} else {
				dy = Math.min(dy, 30);
			}
			// Only the larger axis moves the reported position. dx 12, dy 5 on the bottom edge
			// gives (posX + 12, posY); a bar on the left edge mirrors x, and y is inverted, so
			// dragging down lowers the reported y.
			int eventX = posX;
			int eventY = posY;
			if (Math.abs(dx) > Math.abs(dy)) {
				if (side == Gravity.LEFT) {
					eventX -= dx;
				} else {
					eventX += dx;
				}
			} else {
				eventY -= dy;
			}
			if (listener != null) {
				listener.onDrag(eventX, eventY);
				// The checks run in this order, so if both axes reach the cap in the same move,
				// the horizontal direction wins.
				if (dx == 30) {
					listener.onDirection(mapDirection(SwipeDirection.right));
					dragging = false;
				} else if (dx == -30) {
					listener.onDirection(mapDirection(SwipeDirection.left));
					dragging = false;
				} else if (dy == 30) {
					listener.onDirection(mapDirection(SwipeDirection.down));
					dragging = false;
				} else if (dy == -30) {
					listener.onDirection(mapDirection(SwipeDirection.up));
					dragging = false;
				}
			}
			gestures.onTouchEvent(event);
			return true;
		case MotionEvent.ACTION_UP:
			this.pressed = false;
			this.invalidate();
			if (listener != null) {
				// Releasing snaps the reported position back to posX and posY.
				listener.onDrag(posX, posY);
			}
			// A tap is reported only if the detector did not handle the release and no swipe or
			// long press has already cleared dragging.
			if (!gestures.onTouchEvent(event)) {
				if (dragging && listener != null) {
					listener.onTap();
					dragging = false;
				}
			}
			this.setBackgroundResource(R.drawable.ripple);
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A parent took the touch: the press and the drag offset end without a tap.
			this.pressed = false;
			this.invalidate();
			if (listener != null) {
				listener.onDrag(posX, posY);
			}
			break;
		}
		// Cancel and any other action reach this call; down, move and up fed the detector
		// themselves and returned.
		gestures.onTouchEvent(event);
		return true;
	}

	// Turns a swipe direction to match a bar placed on the left or right edge
	private SwipeDirection mapDirection(SwipeDirection direction) {
		// On the right edge a screen direction is turned a quarter turn clockwise, so up becomes
		// right; the left edge turns it the other way, so up becomes left.
		if (side == Gravity.RIGHT) {
			switch (direction) {
			case up:
				return SwipeDirection.right;
			case down:
				return SwipeDirection.left;
			case left:
				return SwipeDirection.up;
			case right:
				return SwipeDirection.down;
			}
		} else if (side == Gravity.LEFT) {
			switch (direction) {
			case up:
				return SwipeDirection.left;
			case down:
				return SwipeDirection.right;
			case left:
				return SwipeDirection.down;
			case right:
				return SwipeDirection.up;
			}
		}
		// Bottom, top and any other side keep the direction unchanged.
		return direction;
	}

	private void initGestureDetector() {
		gestures = new GestureDetector(getContext(), new SwipeGestureListener() {
			@Override
			public boolean onSwipe(SwipeDirection direction) {
				// Once a swipe is reported, dragging is cleared, so neither the cap check in move
				// nor a later swipe can send a second one.
				if (dragging) {
					if (listener != null) {
						listener.onDirection(mapDirection(direction));
					}
					dragging = false;
					return true;
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Clearing dragging here stops the release from also counting as a tap.
				if (dragging && listener != null) {
					dragging = false;
					listener.onLongPress();
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scrolls get the default handling only while a drag is live.
				if (!dragging) {
					return false;
				}
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

		});
	}

	public void setBtnColor(int color) {
		this.btnColor = color;
	}

	public void setOnEventListener(HomeButtonListener listener) {
		this.listener = listener;
	}

	/**
	 * onDrag is sent on every tracked move and again on release or cancel; the other three are
	 * sent at most once per touch.
	 */
	public interface HomeButtonListener {
		void onDirection(SwipeDirection direction);

		void onDrag(int x, int y);

		void onLongPress();

		void onTap();
	}

}
