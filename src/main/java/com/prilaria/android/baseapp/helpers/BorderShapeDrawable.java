package com.prilaria.android.baseapp.helpers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A ShapeDrawable that fills its shape with its paint (colour or shader) and then strokes a border
 * of the given width and colour along the same shape, inside the bounds.
 */
public class BorderShapeDrawable extends ShapeDrawable {
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBorderWidth = 0;

	public BorderShapeDrawable(Shape shape) {
		super(shape);
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * A width of 0 or less turns the border off; the colour is still kept.
	 */
	public void setBorderWidthAndColor(int width, int color) {
		mBorderWidth = width;
		mBorderPaint.setStrokeWidth(width);
		mBorderPaint.setColor(color);
		invalidateSelf();
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		shape.draw(canvas, paint);
		if (mBorderWidth > 0) {
			// The stroke is centred on the outline, so it is drawn on the shape shrunk by its width.
			// The shape may be shared with other drawables: its size is put back afterwards.
			Rect bounds = getBounds();
			// E.g. width 4 on a 100 by 50 drawable: shift by 2 and stroke a 96 by 46 shape, so the
			// stroke covers 0 to 100.
			float half = mBorderWidth / 2f;
			canvas.save();
			canvas.translate(half, half);
			shape.resize(bounds.width() - mBorderWidth, bounds.height() - mBorderWidth);
			shape.draw(canvas, mBorderPaint);
			shape.resize(bounds.width(), bounds.height());
			canvas.restore();
		}
	}
}
