/*
 * Reports share results to the user as short toasts, and otherwise relies on SharingEndpoint for
 * the sharing itself. Success formats the task's action text with its target; failure formats the
 * share error string resource with that target.
 */
package com.obnetra.android.ui;

import android.content.Context;
import android.widget.Toast;

import com.obnetra.android.R;
import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.database.dao.SharingTask;

/**
 * Sharing endpoint that reports each validated share as a toast: the task's action text filled
 * with its target on success, the share error on failure.
 */
public class ToasterSharingEndpoint extends SharingEndpoint {

	public ToasterSharingEndpoint(Context context) {
		super(context);
	}

	@Override
	protected void onSharingSuccess(SharingTask task) {
		// task.action is the format pattern, and task.target is its only argument.
		Toast.makeText(context, String.format(task.action, task.target), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onSharingFailure(SharingTask task) {
		Toast.makeText(context, String.format(context.getString(R.string.qtn_qik_share_error), task.target),
				Toast.LENGTH_SHORT).show();
	}
}
