/*
 * Button whose click always opens the hosting activity's options menu, after the normal click
 * handling in super.performClick and the optional ButtonListener have run.
 */
package com.obnetra.android;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * On-screen menu key: a click tells the listener first, then opens the activity's options menu.
 */
public class QikButton extends Button {

	public interface ButtonListener {
		void onButtonClick(View view);
	}

	private ButtonListener listener;

	public QikButton(Context context) {
		super(context);
	}

	public QikButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(ButtonListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (listener != null) {
			listener.onButtonClick(this);
		}
		// Skipped when the context is not an Activity; the listeners have still been told.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).openOptionsMenu();
		}
		// Reports the click as handled even with no listener and no activity.
		return true;
	}
}
