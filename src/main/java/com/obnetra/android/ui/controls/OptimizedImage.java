/*
 * ImageView that drops calls repeating the last bitmap, resource or visibility. Setting a bitmap
 * forgets the resource and setting a resource forgets the bitmap, so switching back to an earlier
 * image still goes through. The baseline is half the height.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OptimizedImage extends ImageView {

    private Bitmap prevBitmap;
    private int prevResource;
    /**
     * -1 matches no visibility constant, so the first setVisibility here always reaches the view.
     */
    private int prevVisibility = -1;

    public OptimizedImage(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap is ignored, so this method never clears the image.
        if (bm != null && !bm.equals(prevBitmap)) {
            super.setImageBitmap(bm);
            prevBitmap = bm;
            prevResource = -1;
        }
    }

    @Override
    public void setImageResource(int resId) {
        if (resId != prevResource) {
            prevResource = resId;
            prevBitmap = null;
            super.setImageResource(resId);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (prevVisibility != visibility) {
            prevVisibility = visibility;
            super.setVisibility(visibility);
        }

    }

    @Override
    public int getBaseline() {
        return getHeight() / 2;
    }
}
