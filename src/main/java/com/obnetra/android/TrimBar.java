/*
 * Draws a trim bar with two thumbs over a SeekBar and lets the user drag them to pick a start and
 * an end. The start and end values use the same units as getMax() and are turned into pixel
 * offsets by scaling against the view width. draw paints the empty track, the filled part between
 * the thumbs, the play arrow and both thumbs from those offsets. onTouchEvent picks a thumb on
 * touch-down and moves it on later events, mapping pixels back to values through setStart/setEnd,
 * which clamp them, and the listener is told the clamped result.
 */
package com.obnetra.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class TrimBar extends SeekBar {

    /**
     * Kept in getMax() units by the setters: start in 0..end and end in start..getMax().
     */
    protected int mEnd;
    protected int mStart;
    /**
     * A touch more than 100 px from both thumbs grabs neither.
     */
    private static final int DELTA = 100;
    private OnTrimBarChangeListener mListener;
    private Drawable mProgressBar;
    private Drawable mThumb;
    private Drawable mArrow;
    private static final int NO_THUMB = 0;
    private static final int START_THUMB = 1;
    private static final int END_THUMB = 2;
    /**
     * Set on ACTION_DOWN and read by the MOVE and UP events of the same gesture.
     */
    private int mSelectedThumb = NO_THUMB;

    public TrimBar(Context context) {
        super(context);
        init();
    }

    public TrimBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrimBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mProgressBar = getResources()
                .getDrawable(android.R.drawable.progress_horizontal);
        mThumb = getResources().getDrawable(R.drawable.seek_thumb);
        mArrow = getResources().getDrawable(android.R.drawable.arrow_down_float);
    }

    @Override
    public void draw(Canvas canvas) {
        // The first full-width pass at level 0 draws the empty track, and the second pass at level
        // 10000, bounded by the two thumb offsets, draws the filled span between them; both are
        // inset 4 px inside the padding.
        mProgressBar.setLevel(0);
        mProgressBar.setBounds(0, getPaddingTop() + 4, canvas.getClipBounds().right,
                canvas.getClipBounds().bottom - 4 - getPaddingBottom());
        mProgressBar.draw(canvas);
        mProgressBar.setLevel(10000);
        mProgressBar.setBounds(getStartThumbOffset(), getPaddingTop() + 4, getEndThumbOffset(),
                canvas.getClipBounds().bottom - 4 - getPaddingBottom());
        mProgressBar.draw(canvas);
        // The play arrow shows only while the progress position lies strictly between the two
        // thumbs.
        if((getPlayThumbOffset() > getStartThumbOffset())
        		&& getPlayThumbOffset() < getEndThumbOffset())
        {
        	mArrow.setBounds(getPlayThumbOffset() - mArrow.getIntrinsicWidth() / 2,
                getPaddingTop(),
                getPlayThumbOffset() + mArrow.getIntrinsicWidth() / 2,
                mArrow.getIntrinsicHeight() + getPaddingBottom());
        	mArrow.draw(canvas);
        }
        // One thumb drawable is drawn twice, centred first on the start offset and then on the end
        // offset, with its bounds reset before each draw.
        mThumb.setBounds(getStartThumbOffset() - mThumb.getIntrinsicWidth() / 2,
                getPaddingTop(),
                getStartThumbOffset() + mThumb.getIntrinsicWidth() / 2,
                mThumb.getIntrinsicHeight() + getPaddingBottom());
        mThumb.draw(canvas);
        mThumb.setBounds(getEndThumbOffset() - mThumb.getIntrinsicWidth() / 2,
                getPaddingTop(),
                getEndThumbOffset() + mThumb.getIntrinsicWidth() / 2,
                mThumb.getIntrinsicHeight() + getPaddingBottom());
        mThumb.draw(canvas);
    }

    protected int getEndThumbOffset() {
        // Multiplying before dividing keeps integer precision, e.g. max 1000, width 500 and end
        // 400 give 400*500/1000 = 200 px. A max of 0 returns 0 instead of dividing by zero.
        return (getMax() > 0) ? fixBounds(getEnd() * getWidth() / getMax()) : 0;
    }
    
    private int getPlayThumbOffset() {
        // Unlike the thumbs, this offset is not passed through fixBounds. With max 0 it returns
        // the start offset, so the strict test in draw hides the arrow.
        return (getMax() > 0) ? getProgress() * getWidth() / getMax() : getStartThumbOffset();
    }

    protected int getStartThumbOffset() {
        return (getMax() > 0) ? fixBounds(getStart() * getWidth() / getMax()) : 0;
    }
    
    /**
     * Keeps the offset at least 10 pixels away from both edges of the bar.
     */
    private int fixBounds(int x) {
    	if (x < 10) {
    		x = 10;
    	} else if (x > getWidth() - 10) {
    		x = getWidth() - 10;
    	}
    	return x;
	}

	private void setStartThumbOffset(int x) {
        // Keeps the start thumb at least one thumb width left of the end thumb, e.g. end offset
        // 200 and thumb width 30 cap x at 170, which with max 1000 and width 500 becomes start
        // 340.
        if (x > getEndThumbOffset() - mThumb.getIntrinsicWidth()) {
            x = getEndThumbOffset() - mThumb.getIntrinsicWidth();
        }
        // Before layout the width is 0, so the pixel-to-value division is skipped.
        if (getWidth() > 0) {
            setStartByUser(getMax() * x / getWidth());
        }
    }

    /**
     * The listener receives the value after setStart has clamped it, not the raw input.
     */
    private void setStartByUser(int value) {
        setStart(value);
        if (mListener != null) {
            mListener.onTrimBarStartChanged(this, getStart());
        }
    }

    private void setEndThumbOffset(int x) {
        // Mirrors the start case: the end thumb stays at least one thumb width right of the start
        // thumb.
        if (x < getStartThumbOffset() + mThumb.getIntrinsicWidth()) {
            x = getStartThumbOffset() + mThumb.getIntrinsicWidth();
        }
        if (getWidth() > 0) {
            setEndByUser(getMax() * x / getWidth());
        }
    }

    private void setEndByUser(int value) {
        setEnd(value);
        if (mListener != null) {
            mListener.onTrimBarEndChanged(this, getEnd());
        }
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    /**
     * mEnd starts at 0, so every setStart call clamps to 0 until setEnd has raised the end; set
     * the end first.
     */
    public void setStart(int value) {
        // The second test compares the new value against getEnd(), so a value above the end is
        // clamped to it.
        if (value < 0) {
            mStart = 0;
        } else if (value > getEnd()) {
            mStart = getEnd();
        } else {
            mStart = value;
        }
        // postInvalidate queues a redraw and may be called off the UI thread.
        postInvalidate();
    }

    public void setEnd(int value) {
        // The second test checks the new value against start, so a value below getStart() is
        // clamped to it.
        if (value > getMax()) {
            mEnd = getMax();
        } else if (value < getStart()) {
            mEnd = getStart();
        } else {
            mEnd = value;
        }
        postInvalidate();
    }

    public interface OnTrimBarChangeListener {

        public abstract void onTrimBarStartChanged(TrimBar seekBar, int value);

        public abstract void onTrimBarEndChanged(TrimBar seekBar, int value);

    }

    public void setOnTrimChangeListener(OnTrimBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Picks the nearer thumb within DELTA, e.g. start offset 10, end offset 200 and a touch at
        // 205 give deltaStart 195 and deltaEnd 5, so the end thumb is chosen. Equal distances
        // select neither thumb.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float deltaStart = Math.abs(x - getStartThumbOffset());
            float deltaEnd = Math.abs(x - getEndThumbOffset());
            if (deltaStart < deltaEnd && deltaStart < DELTA) {
                mSelectedThumb = START_THUMB;
            } else if (deltaEnd < deltaStart && deltaEnd < DELTA) {
                mSelectedThumb = END_THUMB;
            } else {
                mSelectedThumb = NO_THUMB;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            if (mSelectedThumb == START_THUMB) {
                setStartThumbOffset((int) x);
            } else if (mSelectedThumb == END_THUMB) {
                setEndThumbOffset((int) x);
            }
        }
        // The final position is applied the same way as a move; the selection is left as is until
        // the next ACTION_DOWN resets it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            if (mSelectedThumb == START_THUMB) {
                setStartThumbOffset((int) x);
            } else if (mSelectedThumb == END_THUMB) {
                setEndThumbOffset((int) x);
            }
        }
        // Returning true without calling super consumes every touch, so SeekBar's own drag
        // handling never runs.
        return true;
    }

}
