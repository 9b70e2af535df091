/*
 * Reacts to an accounts-changed broadcast by checking two things: whether the account manager
 * reports the app's account, and whether the user is marked signed in. Only a user who is signed
 * in without that account is signed off.
 */
package com.obnetra.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.obnetra.android.contacts.AuthUtil;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

public class AccountsChangeReceiver extends BroadcastReceiver {
	public static final String TAG = AccountsChangeReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		QLog.d(TAG, "Accounts have changed, processing...");
		boolean hasQikAccount = AuthUtil.getAccountManager().hasQikAccount();
		boolean signedIn = QikUtil.isSignedIn();
		QLog.d(TAG, "hasQikAccount: " + hasQikAccount + "; signedIn: " + signedIn);

		if (!hasQikAccount && signedIn) {
			QLog.w(TAG, "Signed in user without Qik account. Signing off.");
			new SignOffTask(context) {

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// Runs after the super call, so the sign-off task's own completion handling
					// finishes before the process ends.
					Process.killProcess(Process.myPid());
				}
			}.checkedExecute();
		}
	}
}
