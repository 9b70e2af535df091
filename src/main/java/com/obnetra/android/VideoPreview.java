package com.obnetra.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

import com.obnetra.android.utilities.QLog;

public class VideoPreview extends SurfaceView {

    /**
     * An aspect ratio of 0 means the ratio is left to the normal measurement.
     */
    public static final float DONT_CARE = 0;
    private static final String TAG = "VideoPreview";
    private float mAspectRatio;
    private int mHorizontalTileSize = 1;
    private int mVerticalTileSize = 1;
    
	public VideoPreview(Context context) {
		super(context);
	}

	public VideoPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public VideoPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public void setTileSize(int horizontal, int vertical) {
        if (mHorizontalTileSize != horizontal || mVerticalTileSize != vertical) {
            mHorizontalTileSize = horizontal;
            mVerticalTileSize = vertical;
            requestLayout();
            invalidate();
        }
    }
    
    public void setAspectRatio(int w, int h) {
    	// Integer inputs are divided as floats, e.g. 4 by 3 gives 1.333; an h of 0 gives infinity
    	// or NaN.
    	setAspectRatio(((float) w) / h);
    }
		    
    public void setAspectRatio(float aspectRatio) {
        if (mAspectRatio != aspectRatio) {
        	mAspectRatio = aspectRatio;
        	requestLayout();
        	invalidate();
        }
    }
   

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try to keep the aspect ratio as specified, but make sure it fits on
        // the screen. Here are the rules:
        //
        // 1. Whenever possible, keep w:h aspect ratio
        // 2. Within the screen
        // 3. Minimum devation in aspect ratio
        //
        // Note that datum 3. is maintained by the slop-factor. We only modify the
        // aspect ratio if it is greatly exceeding the constraints.

        if (mAspectRatio == DONT_CARE) {
            // Touching no options...
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Get the constraints for the axis
        int constraintX = View.MeasureSpec.getSize(widthMeasureSpec);
        int constraintY = View.MeasureSpec.getSize(heightMeasureSpec);

        // Invalid constraint dimensions should never be passed.
        if (constraintX <= 0 || constraintY <= 0) {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	return;
        }

        // Ratios within 0.1 of the target are accepted as they are, e.g. a 1.4 box for a 1.333
        // target is not resized.
        final float SLOP = 0.1f;
        float measureAspectRatio = ((float) constraintX) / constraintY;
        boolean adjustSize = true;
        int surfaceX = constraintX;
        int surfaceY = constraintY;
        if ((measureAspectRatio + SLOP) < mAspectRatio) {
            // Aspect ratio is far too narrow, box in the height
            surfaceY = (int) (surfaceX / mAspectRatio);
        } else if (measureAspectRatio > (mAspectRatio + SLOP)) {
            // Aspect ratio is far too wide, box in the width
            surfaceX = (int) (surfaceY * mAspectRatio);
        } else {
        	adjustSize = false;
        }
        if (adjustSize) {
        	// After boxing in one axis, both sizes are rounded up to whole tiles, which can shift
        	// the ratio slightly.
        	surfaceX = roundUpToTile(surfaceX, mHorizontalTileSize, constraintX);
			surfaceY = roundUpToTile(surfaceY, mVerticalTileSize, constraintY);
			QLog.d(TAG, "resulting aspect ratio: " + ((float) surfaceX) / surfaceY +
					" vs actual " + mAspectRatio);
    		setMeasuredDimension(surfaceX, surfaceY);
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
    
    private int roundUpToTile(int requestedSize, int tileSize, int maxValue) {
		// e.g. 481 with tile 16 becomes 496, then is capped at maxValue so the view never exceeds
		// its constraint.
		int finalSize = ((requestedSize + tileSize - 1) / tileSize) * tileSize;
		if (finalSize > maxValue) {
			finalSize = maxValue;
		}
		return finalSize;
	}
}
