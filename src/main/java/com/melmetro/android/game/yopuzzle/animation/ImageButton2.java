package com.melmetro.android.game.yopuzzle.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * Bitmap button with fixed bounds. A click fires on ACTION_UP only if the press began inside and
 * never left the bounds.
 */
public class ImageButton2 {
	
	public interface ClickListener {
		public void onClick();
	}
	
	private ClickListener listener;
	private boolean pressed;
	private Paint borderPaint = new Paint();
    private Bitmap bitmap;
    protected int left, top, right, bottom;
    private boolean enabled;

	/*
	 * Constructor - set the button's bitmap and position
	 */
	public ImageButton2(Bitmap bitmap, int x, int y) {
		this.bitmap = bitmap;
		left = x;
		top = y;
		// Bounds come from the bitmap size at construction and are not updated afterwards.
		right = left + bitmap.getWidth();
		bottom = top + bitmap.getHeight();
		borderPaint.setColor(0x80FFFFFF); // Translucent white
	}
	/**
	 * Returns True if the x, y position is outside the Image's bounds
	 * 
	 * @param x
	 *            X-coordinate of position.
	 * @param y
	 *            Y-coordinate of position.
	 * @return True if position falls outside the image's bounds, false
	 *         otherwise.
	 */
	private boolean isOutside(float x, float y) {
		// Edges are inclusive: a point exactly on the right or bottom edge counts as inside.
		return (x < left)
				|| (y < top)
				|| (x > right)
				|| (y > bottom);
	}
	/*
	 * Draw the Image and Border
	 */
	public void draw(Canvas canvas) {
		// enabled starts false. Until setEnabled(true) is called, nothing is drawn and onTouch
		// handles nothing.
		if (enabled) {
			if (pressed) {
				canvas.drawRect(left, top, right, bottom, borderPaint);
			}
			canvas.drawBitmap(bitmap, left, top, null);
		}
	}
	public void setListener(ClickListener listener) {
		this.listener = listener;
	}
	/** Enable or Disable this Image from responding to user input */
	public void setEnabled(boolean state) {
		enabled = state;
	}
	public boolean onTouch(int action, float x, float y) {
		boolean handled = false;
		if (enabled) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				pressed = !isOutside(x,y);
				handled = pressed;
				break;
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging outside cancels the press, and moving back inside does not restore it.
				if (pressed && isOutside(x, y)) {
					pressed = false;
					handled = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (pressed) {
					if (null != listener) {
						listener.onClick();
					}
					pressed = false;
					handled = true;
				}
				break;
			}
		}
		return handled;
	}

}
