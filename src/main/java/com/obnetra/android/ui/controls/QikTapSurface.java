/*
 * SurfaceView that passes touch releases to registered handlers and sizes itself to a video's
 * aspect ratio. Every ACTION_UP goes straight to the listener's onSingleTapUp with no
 * GestureDetector, so any release, even one after a drag, counts as a tap, and every touch event
 * is consumed. setVideoSize only stores the size, which onMeasure uses on the next measure.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;

public class QikTapSurface extends SurfaceView {
    private static final String TAG = "QikVideoViewSurface";
    
    public static interface  TapHandler {
        public void onTapEvent(MotionEvent me);        
    }

    /**
     * Handlers run in the order they were added; one added twice runs twice, and remove drops a
     * single occurrence. A handler must not add or remove handlers inside onTapEvent, because the
     * for-each loop would then throw ConcurrentModificationException.
     */
    private ArrayList<TapHandler> handlers = new ArrayList<TapHandler>();
    
    int mVideoWidth = 0;
    int mVideoHeight = 0;        

    private GestureDetector.SimpleOnGestureListener mTapDetector = new GestureDetector.SimpleOnGestureListener() {
        /**
         * We use this function for taps; what people think of as single-taps
         */
        @Override
        public boolean onSingleTapUp(MotionEvent me) {
            for (TapHandler h: handlers) {
                h.onTapEvent(me);
            }                        
            return true;
        }
    };
    
    public QikTapSurface(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void addTapHandler(TapHandler h) {
        handlers.add(h);
    }
    
    public void removeTapHandler(TapHandler h) {
        handlers.remove(h);
    }
        
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_UP) {
            mTapDetector.onSingleTapUp(me);
        }
        return true;
    }    

    public void setVideoSize(int w, int h) {
        mVideoWidth = w;
        mVideoHeight = h;
        
        Log.v(TAG, "setVideoSize " + mVideoWidth + " " + mVideoHeight);        
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getDefaultSize returns the video size only for UNSPECIFIED specs; AT_MOST and EXACTLY
        // give the spec's size.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Shrinks the side that is too large to keep the video's ratio: 16x9 in 320x320 gives
            // 320x180, and 9x16 gives 180x320. Integer division truncates.
            if ( mVideoWidth * height  > width * mVideoHeight ) {
                height = width * mVideoHeight / mVideoWidth;
            } else if ( mVideoWidth * height  < width * mVideoHeight ) {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
