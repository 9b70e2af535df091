/*
 * TextView that reports half its current height as its baseline, so baseline alignment lines up
 * its vertical middle.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MiddleBaselineTextView extends TextView {

	public MiddleBaselineTextView(Context context) {
		super(context);
	}

	public MiddleBaselineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MiddleBaselineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getBaseline() {
		// Height is 0 before layout, giving a baseline of 0; a 40px view reports 20.
		return getHeight() / 2;
	}

}
