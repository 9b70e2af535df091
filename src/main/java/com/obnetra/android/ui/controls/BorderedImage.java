/*
 * Draws the image as usual, then draws one-pixel black lines over it along the view's four edges.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BorderedImage extends ImageView {

    private static final int DEFAULT_OFFSET = 1;

    private Paint paint = new Paint();

    public BorderedImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Pixels run from 0 to size minus one, so a 100x50 view gets its right edge at x=99 and
        // its bottom at y=49, which keeps the lines on screen.
        int right = getWidth() - DEFAULT_OFFSET;
        int bottom = getHeight() - DEFAULT_OFFSET;

        canvas.drawLine(0, 0, 0, bottom, paint);
        canvas.drawLine(0, bottom, right, bottom, paint);
        canvas.drawLine(right, bottom, right, 0, paint);
        canvas.drawLine(right, 0, 0, 0, paint);

        // This redraws the left edge already drawn first, in the opposite direction.
        canvas.drawLine(0, bottom, 0, 0, paint);
    }
}
