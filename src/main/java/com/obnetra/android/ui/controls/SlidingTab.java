/*
 * Draws two draggable handles, one at each end, and turns a drag into a trigger event. Each Slider
 * groups a handle, its target and its bar. Touch events move the grabbed slider's offset, and
 * layout places every child from those offsets, so each move only has to request a new layout.
 * Grabbing hides the other slider and shows the target. Crossing the threshold, lifting the finger
 * or cancelling resets both sliders and reports NO_HANDLE.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Slide-to-answer control: a handle at each end. Dragging a handle two thirds of the way across,
 * onto its target, fires OnTriggerListener.onTrigger with that handle; letting go earlier puts it
 * back. Grabbing and releasing a handle is reported through onGrabbedStateChange.
 */
public class SlidingTab extends ViewGroup {

	/**
	 * onTrigger receives LEFT_HANDLE or RIGHT_HANDLE. onGrabbedStateChange receives the grabbed
	 * handle on touch down and NO_HANDLE on release.
	 */
	public interface OnTriggerListener {
		int NO_HANDLE = 0;
		int LEFT_HANDLE = 1;
		int RIGHT_HANDLE = 2;

		void onTrigger(View v, int whichHandle);

		void onGrabbedStateChange(View v, int grabbedState);
	}

	/**
	 * Share of the width the centre of a handle must cross; the targets sit there.
	 */
	private static final float THRESHOLD = 2.0f / 3.0f;
	/**
	 * Minimum handle side in density-independent pixels; Slider converts it to pixels.
	 */
	private static final int MIN_HANDLE_SIZE_DIP = 48;

	private final Slider leftSlider;
	private final Slider rightSlider;
	/**
	 * Slider being dragged, or null. Move events act only while it is set, and release does
	 * nothing while it is null.
	 */
	private Slider grabbed;
	/**
	 * Touch x at ACTION_DOWN. Offsets are measured from it, so the handle moves with the finger
	 * relative to where it was grabbed.
	 */
	private float downX;
	private OnTriggerListener onTriggerListener;

	public SlidingTab(Context context) {
		this(context, null);
	}

	public SlidingTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		leftSlider = new Slider(OnTriggerListener.LEFT_HANDLE);
		rightSlider = new Slider(OnTriggerListener.RIGHT_HANDLE);
		// bars first, so that targets and handles are drawn over them
		addView(leftSlider.bar);
		addView(rightSlider.bar);
		addView(leftSlider.target);
		addView(rightSlider.target);
		addView(leftSlider.tab);
		addView(rightSlider.tab);
	}

	/**
	 * @param iconId image on the handle
	 * @param targetId image of the spot the handle must reach
	 * @param barId background of the track behind the handle
	 * @param tabId background of the handle
	 */
	public void setLeftTabResources(int iconId, int targetId, int barId, int tabId) {
		leftSlider.setResources(iconId, targetId, barId, tabId);
	}

	public void setRightTabResources(int iconId, int targetId, int barId, int tabId) {
		rightSlider.setResources(iconId, targetId, barId, tabId);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		onTriggerListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured unconstrained, so each reports its natural size. The minimum width
		// fits both handles side by side: two 72 px handles with 10 px padding on each side give
		// 164. The height is that of the tallest handle or target.
		final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int height = 0;
		int width = getPaddingLeft() + getPaddingRight();
		for (Slider slider : new Slider[] {leftSlider, rightSlider}) {
			slider.tab.measure(unspecified, unspecified);
			slider.target.measure(unspecified, unspecified);
			height = Math.max(height, Math.max(slider.tab.getMeasuredHeight(), slider.target.getMeasuredHeight()));
			width += slider.tab.getMeasuredWidth();
		}
		height += getPaddingTop() + getPaddingBottom();
		width = resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec);
		height = resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int left = getPaddingLeft();
		final int right = r - l - getPaddingRight();
		// Centre line of the padded area; every child is centred vertically on it.
		final int centerY = (getPaddingTop() + b - t - getPaddingBottom()) / 2;

		final int leftTabX = left + leftSlider.offset;
		final int leftTabW = leftSlider.tab.getMeasuredWidth();
		layoutAt(leftSlider.tab, leftTabX, centerY);
		layoutBar(leftSlider, left, leftTabX + leftTabW, centerY);
		// The left target is centred at two thirds of the content width, for example at x 200 for
		// content spanning 0 to 300. The right target sits at one third, x 100.
		layoutAt(leftSlider.target, left + (int) ((right - left) * THRESHOLD) - leftSlider.target.getMeasuredWidth() / 2, centerY);

		// The right handle rests flush with the right edge. Its offset is zero or negative, so
		// dragging moves it left.
		final int rightTabX = right - rightSlider.tab.getMeasuredWidth() + rightSlider.offset;
		layoutAt(rightSlider.tab, rightTabX, centerY);
		layoutBar(rightSlider, rightTabX, right, centerY);
		layoutAt(rightSlider.target, left + (int) ((right - left) * (1 - THRESHOLD)) - rightSlider.target.getMeasuredWidth() / 2, centerY);
	}

	private static void layoutAt(View view, int x, int centerY) {
		final int top = centerY - view.getMeasuredHeight() / 2;
		view.layout(x, top, x + view.getMeasuredWidth(), top + view.getMeasuredHeight());
	}

	/**
	 * The bar runs from the slider's end of the control to the far side of its handle.
	 */
	private static void layoutBar(Slider slider, int from, int to, int centerY) {
		// The bar is as tall as the handle, and its width is set exactly, so it stretches as the
		// handle moves.
		final int height = slider.tab.getMeasuredHeight();
		slider.bar.measure(MeasureSpec.makeMeasureSpec(to - from, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		layoutAt(slider.bar, from, centerY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (leftSlider.isHit(x, event.getY())) {
					grab(leftSlider, rightSlider);
				} else if (rightSlider.isHit(x, event.getY())) {
					grab(rightSlider, leftSlider);
				} else {
					// When no visible handle is hit, returning false leaves the gesture
					// unconsumed, so the rest of it is not delivered here.
					return false;
				}
				downX = x;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (grabbed != null) {
					// travel is how far a handle can go before reaching the far edge.
					final int travel = getWidth() - getPaddingLeft() - getPaddingRight() - grabbed.tab.getWidth();
					final int offset = (int) (x - downX);
					// Clamps the left handle to [0, travel] and the right handle to [-travel, 0].
					grabbed.offset = grabbed == leftSlider ? Math.max(0, Math.min(offset, travel)) : Math.max(-travel, Math.min(offset, 0));
					requestLayout();
					// Take 300 px of content and 60 px handles. The left handle fires at offset
					// 170, when its centre (170 + 30) reaches the target at 200. The right handle
					// fires at -170, when its centre, 270 - 170, reaches 100.
					if (Math.abs(grabbed.offset) + grabbed.tab.getWidth() / 2 >= (getWidth() - getPaddingLeft() - getPaddingRight()) * THRESHOLD) {
						final int handle = grabbed.handle;
						if (onTriggerListener != null) {
							onTriggerListener.onTrigger(this, handle);
						}
						// release clears grabbed, so later moves in the same gesture are ignored
						// and the final ACTION_UP release does nothing.
						release();
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				release();
				return true;
			default:
				return true;
		}
	}

	private void grab(Slider slider, Slider other) {
		grabbed = slider;
		slider.target.setVisibility(View.VISIBLE);
		// Hiding the other handle also makes its isHit false, so only one handle is ever grabbed.
		other.tab.setVisibility(View.INVISIBLE);
		other.bar.setVisibility(View.INVISIBLE);
		if (onTriggerListener != null) {
			onTriggerListener.onGrabbedStateChange(this, slider.handle);
		}
	}

	/**
	 * Puts both handles back at their ends.
	 */
	private void release() {
		// Guarded so that NO_HANDLE is reported once per grab, even though both a trigger and
		// ACTION_UP call release.
		if (grabbed != null) {
			grabbed = null;
			for (Slider slider : new Slider[] {leftSlider, rightSlider}) {
				slider.offset = 0;
				slider.target.setVisibility(View.INVISIBLE);
				slider.tab.setVisibility(View.VISIBLE);
				slider.bar.setVisibility(View.VISIBLE);
			}
			requestLayout();
			if (onTriggerListener != null) {
				onTriggerListener.onGrabbedStateChange(this, OnTriggerListener.NO_HANDLE);
			}
		}
	}

	private class Slider {
		final int handle;
		final ImageView tab;
		final ImageView target;
		final View bar;
		/** How far the handle has been dragged from its end, in pixels. */
		int offset;

		Slider(int handle) {
			this.handle = handle;
			// With density 1.5, for example, this gives 72 px.
			final int minSize = (int) (MIN_HANDLE_SIZE_DIP * getResources().getDisplayMetrics().density);
			tab = new ImageView(getContext());
			// CENTER keeps the icon unscaled in the middle of a handle that may be larger than the
			// icon.
			tab.setScaleType(ImageView.ScaleType.CENTER);
			tab.setMinimumWidth(minSize);
			tab.setMinimumHeight(minSize);
			target = new ImageView(getContext());
			target.setVisibility(View.INVISIBLE);
			bar = new View(getContext());
		}

		void setResources(int iconId, int targetId, int barId, int tabId) {
			tab.setImageResource(iconId);
			tab.setBackgroundResource(tabId);
			target.setImageResource(targetId);
			bar.setBackgroundResource(barId);
			// Lays out the enclosing SlidingTab again, since new images change the measured sizes.
			requestLayout();
		}

		boolean isHit(float x, float y) {
			// Tests the handle's last laid-out bounds in the control's coordinates; an invisible
			// handle is never hit.
			return tab.getVisibility() == View.VISIBLE
					&& x >= tab.getLeft() && x < tab.getRight() && y >= tab.getTop() && y < tab.getBottom();
		}
	}
}
