/*
 * Gives an Activity one place to create, track and restore its managed dialogs. Dialogs are built
 * through Dialogs.valueOf(id), and their onCreate runs at once. onPrepareDialog records each
 * instance per id for isShowing, and showDialog keeps per-id argument Bundles that getArgsFor
 * hands back. Those arguments are written to and read back from the saved instance state only when
 * QikUtil.support22() is false.
 */
package com.obnetra.android.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.obnetra.android.ui.dialogs.aspect.DialogAspect;
import com.obnetra.android.utilities.QikUtil;

import java.lang.reflect.Method;

public class DialogDelegate implements DialogAspect {

    static final String SAVED_DIALOGS_ARGS_TAG = "android:savedDialogs_args";
    static final String SAVED_DIALOGS_TAG = "android:savedDialogs";
    static final String SAVED_DIALOG_IDS_KEY = "android:savedDialogIds";
    static final String SAVED_DIALOGS_ARGS_KEY_PREFIX = "android:dialog_args_";

    private static final String TAG = DialogDelegate.class.getSimpleName();
    private static final Method dispatchOnCreateMethod;

    static {
        try {
            dispatchOnCreateMethod = Dialog.class.getDeclaredMethod("dispatchOnCreate", Bundle.class);
            dispatchOnCreateMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public final SparseArray<Dialog> dialogStates = new SparseArray<Dialog>();
    public final SparseArray<Bundle> dialogArgs = new SparseArray<Bundle>();
    private final Activity activity;

    public DialogDelegate(Activity activity) {
        this.activity = activity;
    }

    public Dialog onCreateDialog(final int id) {
        final Dialog dialog = Dialogs.valueOf(id).getDialog(activity);

        if (dialog != null) {
            try {
                // Passes a null saved state, so the dialog's onCreate runs now as for a fresh
                // dialog; a failure is only logged and the dialog is still returned.
                dispatchOnCreateMethod.invoke(dialog, (Object) null);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to dispatch onCreate to dialog " + dialog, ex);
            }
        }
        return dialog;
    }

    public void onPrepareDialog(int dialogId, Dialog dialog, Bundle bundle) {
        dialogStates.put(dialogId, dialog);
        Dialogs.valueOf(dialogId).parseDefaultExtras(dialog, bundle);
    }

    public void hideDialog(int i) {
        try {
            // Both exceptions are ignored, so hiding an id that was never shown or is unknown does
            // nothing.
            activity.dismissDialog(i);
        } catch (IllegalStateException e) {
            // dialog is not shown, nothing to hide
        } catch (IllegalArgumentException e) {
        }
    }

    public boolean isShowing(int dialogId) {
        Dialog dialog = dialogStates.get(dialogId);
        return dialog != null && dialog.isShowing();
    }

    public void onDestroy() {
        // Drops the cached dialog instances but keeps dialogArgs.
        dialogStates.clear();
    }

    /**
     * Only records the args for this id, replacing any earlier ones; null removes them so a later
     * show does not see stale args. Showing the dialog is left to the caller.
     */
    public void showDialog(Dialogs dialog, Bundle args) {
        if (args != null) {
            dialogArgs.put(dialog.id, args);
        } else {
            dialogArgs.remove(dialog.id);
        }
    }

    public Bundle getArgsFor(int dialogId) {
        return dialogArgs.get(dialogId);
    }

    public void onSaveInstanceState(Bundle outState) {
        if (!QikUtil.support22()) {
            Bundle ids = new Bundle();
            for (int i = 0; i < dialogArgs.size(); i++) {
                // Each args Bundle goes under the prefix plus its dialog id, so id 7 is stored as
                // android:dialog_args_7.
                ids.putBundle(SAVED_DIALOGS_ARGS_KEY_PREFIX + dialogArgs.keyAt(i), dialogArgs.valueAt(i));
            }
            outState.putBundle(SAVED_DIALOGS_ARGS_TAG, ids);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (!QikUtil.support22()) {
            final Bundle dialogs = savedInstanceState.getBundle(SAVED_DIALOGS_TAG);
            if (dialogs != null) {
                dialogArgs.clear();
                // Ids come from the saved-dialogs bundle, not the args bundle, so only args for
                // ids listed there are restored and the rest are dropped.
                int[] ids = dialogs.getIntArray(SAVED_DIALOG_IDS_KEY);
                Bundle savedDialogArgs = savedInstanceState.getBundle(SAVED_DIALOGS_ARGS_TAG);
                for (int id : ids) {
                    final Bundle args = savedDialogArgs.getBundle(SAVED_DIALOGS_ARGS_KEY_PREFIX + id);
                    if (args != null) {
                        dialogArgs.put(id, args);
                    }
                }
            }
        }
    }


}
