/*
 * Renders a string once into an off-screen bitmap as an outline with a fill on top, then copies
 * that bitmap to a corner of a given area on each draw. setStyle must run before setText, which
 * measures with the paints, and setText must run before align, which reads the measured text size.
 */
package com.melmetro.android.game.yopuzzle.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

public class StrokeText {
	private Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();
	private Bitmap buffer;
	private int padding, x, y, textWidth, textHeight, textSize, strokeWidth;

	public void setStyle(int size,int fillColor, int strokeSize, int strokeColor, int paddingSize) {
		// Fill
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(fillColor);
		fillPaint.setTextSize(size);
		// Stroke
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(strokeColor);
		strokePaint.setTextSize(size);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeSize);
		// Info
		padding = paddingSize;
		textSize = size;
		strokeWidth = strokeSize;
	}
	public void draw(Canvas canvas) {
		// Nothing is drawn until setText has created the buffer.
		if (buffer!=null)	{
			canvas.drawBitmap(buffer, x, y, null);
		}
	}
	public void setText(String text) {
		int wBmp, hBmp, newW, newH;
		wBmp = hBmp = 0;
		newW = (int)fillPaint.measureText(text);
		newH = textSize + strokeWidth;
		if (buffer!=null)	{
			wBmp = buffer.getWidth();
			hBmp = buffer.getHeight();
		}
		// The buffer only grows. A shorter string reuses the larger bitmap after clearing it,
		// while textWidth and textHeight keep the new size.
		if (newW>wBmp || newH>hBmp)	{
			if (buffer!=null)	{
				buffer.recycle();
				buffer = null;
			}
			// new buffer
			Log.d("StrokeText", "Create new Bitmap, W:"+newW+" H:"+newH);
			// Bitmap.createBitmap rejects a zero width, which would happen if the text measures
			// zero pixels.
			buffer = Bitmap.createBitmap(Math.max(newW, 1), newH, Bitmap.Config.ARGB_8888);
		}
		if (buffer!=null) {
			buffer.eraseColor(Color.TRANSPARENT);
			Canvas canvas = new Canvas();
			canvas.setBitmap(buffer);
			// With size 30 and stroke 4 the bitmap is 34 px tall and the baseline is at 30. The
			// stroke is drawn first so the fill covers its inner half.
			int baseline = newH - strokeWidth;
			canvas.drawText(text, 0, baseline, strokePaint);
			canvas.drawText(text, 0, baseline, fillPaint);
		}
		textWidth = newW;
		textHeight = newH;
	}
	public void align(boolean start, boolean top, int width, int height) {
		// Place the text area in a corner of the given area
		x = padding;
		y = padding;
		if (!start) {
			// With width 480, textWidth 100 and padding 10, x is 370.
			x = width - (textWidth + padding);
		}
		if (!top) {
			y = height - (textHeight + padding);
		}
	}

}
