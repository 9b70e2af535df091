/*
 * Dialog lifecycle hooks shared by the Qik activity base classes: create, prepare with a Bundle,
 * show by Dialogs value, hide, query by id and clean up.
 */
package com.obnetra.android.ui.dialogs.aspect;

import android.app.Dialog;
import android.os.Bundle;

import com.obnetra.android.ui.dialogs.Dialogs;

/**
 * Set of hooks for dialog lifecycle events.
 */
public interface DialogAspect {
	Dialog onCreateDialog(int id);
	void onPrepareDialog(int id, Dialog dialog, Bundle args);
	void showDialog(Dialogs dialog, Bundle bundle);
	void hideDialog(int id);
	void onDestroy();
	boolean isShowing(int id);
}
