/*
 * TextView that reapplies a stored color, black unless changed through setTextColorForDrawing, at
 * the start of each draw, so the drawn text uses that color even if setTextColor was called with
 * another value.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextColorTextView extends TextView {
	private int color = Color.BLACK;

	public TextColorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public TextColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public TextColorTextView(Context context) {
		super(context);
		
	}
	
	public void setTextColorForDrawing(int textColor) {
		this.color = textColor;
	}

	@Override
    protected void onDraw(Canvas canvas) {
		// Setting the color before super.onDraw makes this draw use it; a new value from
		// setTextColorForDrawing shows only on the next redraw, since that setter does not
		// invalidate the view.
		this.setTextColor(this.color);
		super.onDraw(canvas);
    }
}
