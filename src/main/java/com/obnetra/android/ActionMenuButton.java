package com.obnetra.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button of the camera screen's share panel.
 */
public class ActionMenuButton extends Button {

	public ActionMenuButton(Context context) {
		super(context);
	}

	public ActionMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
