package com.obnetra.android.utilities;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A <code>View.OnKeyListener</code> which automatically closes the virtual keyboard when certain actions
 * occur on the device.
 */
public class VirtualKeyboardAutocloseListener implements View.OnKeyListener {

    private View targetView;

    /**
     * Setup the listener. Setups up the listener that closes virtual keyboard when ENTER or DPAD_DOWN
     * is pressed.
     */
    public static void setupListener(Context context, View viewToCloseKeyboard) {
        viewToCloseKeyboard.setOnKeyListener(new VirtualKeyboardAutocloseListener(context, viewToCloseKeyboard));
    }

    private VirtualKeyboardAutocloseListener(Context context, View viewToCloseKeyboard) {
        this.targetView = viewToCloseKeyboard;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false lets the view still handle the key, so the keyboard closes without
        // stopping the key's normal effect.
        if (targetView == v && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            hideVirtualKeyboard(v);
        }
        return false;
    }

    /**
     * Hiding needs a window token. With a view that is not attached, there is no window to close
     * the keyboard from.
     */
    public static void hideVirtualKeyboard(View view) {
        // TODO: do we need instance of Input method?
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }
}
