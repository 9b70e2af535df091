/*
 * TabActivity base that routes all dialog lifecycle calls through a DialogDelegate created with
 * this activity, letting tab hosts show dialogs by Dialogs value with an optional Bundle. The
 * two-argument onPrepareDialog fetches the stored Bundle for that id and joins the three-argument
 * path. Each resume also triggers SignOffTask.onResume.
 */
package com.obnetra.android.ui.dialogs.aspect;

import android.app.Dialog;
import android.app.TabActivity;
import android.os.Bundle;

import com.obnetra.android.SignOffTask;
import com.obnetra.android.ui.dialogs.DialogDelegate;
import com.obnetra.android.ui.dialogs.Dialogs;

public abstract class QikTabActivity extends TabActivity implements DialogAspect {
	protected final DialogDelegate dialogs = new DialogDelegate(this);
    
    public QikTabActivity() {
		super();
	}

	@Override
    public Dialog onCreateDialog(int id) {
    	return dialogs.onCreateDialog(id);
    }
    
    @Override
	public void onPrepareDialog(int id, Dialog dialog) {
		onPrepareDialog(id, dialog, dialogs.getArgsFor(id));
	}
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	dialogs.onPrepareDialog(id, dialog, args);
    	super.onPrepareDialog(id, dialog);
    }

    public void showDialog(Dialogs dialog) {
		showDialog(dialog, null);
	}

    @Override
	public void showDialog(Dialogs dialog, Bundle bundle) {
    	// Where showDialog(int, Bundle) is missing, the call throws NoSuchMethodError. The
    	// fallback stores the Bundle in the delegate and shows by id alone, and getArgsFor hands
    	// the Bundle back during preparation.
    	try {
			showDialog(dialog.id, bundle);
		} catch (NoSuchMethodError e) {
			dialogs.showDialog(dialog, bundle);
			showDialog(dialog.id);
		}
	}

    @Override
	public void hideDialog(int id) {
		dialogs.hideDialog(id);
	}

    @Override
	public boolean isShowing(int id) {
		return dialogs.isShowing(id);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
		SignOffTask.onResume(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	dialogs.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// The delegate state comes back before super, since super may recreate managed dialogs
    	// through onCreateDialog.
    	dialogs.onRestoreInstanceState(savedInstanceState);
    	super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onDestroy() {
		dialogs.onDestroy();
		super.onDestroy();
	}
}
