/*
 * Fills the view with an antialiased white rectangle. The rectangle is inset on every side by the
 * shadow size and drawn with a white shadow layer of that radius, so the glow stays within the
 * view's bounds.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a white rectangle with a white shadow around it.
 */
public class Shadow extends View {
	
	private static final int DEFAULT_SHADOW_SIZE = 0;
	/**
	 * Shadow radius and inset in pixels, taken from the first XML attribute; the default 0 draws a
	 * full-size rectangle with no shadow.
	 */
	private int shadowSize;
	private Paint paint;
	private RectF rect = new RectF();
	
	public Shadow(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		
		// the shadow size is read from the first attribute
		shadowSize = attrs.getAttributeIntValue(0, DEFAULT_SHADOW_SIZE);
		paint.setShadowLayer(shadowSize, 0, 0, Color.WHITE);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float end_width = getWidth()-shadowSize;
		float end_height = getHeight()-shadowSize;
		// For example, a 100x60 view with size 8 gives the rectangle (8,8)-(92,52).
		rect.set(shadowSize, shadowSize, end_width, end_height);
		canvas.drawRect(rect, paint);
	}
}
