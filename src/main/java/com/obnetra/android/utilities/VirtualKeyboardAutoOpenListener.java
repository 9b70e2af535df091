package com.obnetra.android.utilities;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Automatically opens the virtual keyboard for a <code>View</code> whenever certain actions occur on the device.
 */
public class VirtualKeyboardAutoOpenListener implements View.OnKeyListener {

	private View targetView;
	
	InputMethodManager inputMethodManager;
	
	/**
	 * Setup the listener to automatically open virtual keyboard when certain events occur.
	 * These events include: ENTER, DPAD_UP. 
	 */
	public static void setupListener(Context context, View viewToOpenKeyboard) {
		viewToOpenKeyboard.setOnKeyListener(new VirtualKeyboardAutoOpenListener(context, viewToOpenKeyboard));
	}

	private VirtualKeyboardAutoOpenListener(Context context, View viewToOpenKeuboard) {
		this.targetView = viewToOpenKeuboard;
		inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false lets the view still handle ENTER and DPAD_UP as usual.
		if (targetView == v && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
			showVirtualKeyboard(v);
		}
		return false;
	}	

	private void showVirtualKeyboard(View v) {
		inputMethodManager.showSoftInput(v, 0);
	}
}
