/*
 * Detects the end of editing in a text view and calls finishTyping, which closes the keyboard and
 * which subclasses extend to act on the text. Two paths lead there: the editor action listener for
 * IME actions and the enter key, and a window-wide focus listener for focus leaving the view.
 */
package com.obnetra.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obnetra.android.utilities.VirtualKeyboardAutocloseListener;

/**
 * Calls finishTyping when editing of the attached text view ends: the IME done or next action, the
 * enter key, or the view losing focus. Focus is watched through the view tree, so views that set
 * their own OnFocusChangeListener or OnKeyListener later keep working with it.
 */
public class TypingFinalizer {

	public void attachTo(final TextView textView) {
		textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// event is null for IME actions sent without a key event. Enter counts only on
				// ACTION_DOWN, so one key press finishes typing once rather than on both down and
				// up.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					finishTyping(v);
				}
				// the view still runs its default handling of the action
				return false;
			}
		});
		textView.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
			public void onGlobalFocusChanged(View oldFocus, View newFocus) {
				// The observer reports focus changes across the whole window, so only a change
				// away from this view counts.
				if (oldFocus == textView && newFocus != textView) {
					finishTyping(textView);
				}
			}
		});
	}

	/**
	 * Editing of the view has ended; closes the virtual keyboard. Subclasses add what to do with
	 * the text.
	 */
	protected void finishTyping(TextView editedTextView) {
		VirtualKeyboardAutocloseListener.hideVirtualKeyboard(editedTextView);
	}
}
