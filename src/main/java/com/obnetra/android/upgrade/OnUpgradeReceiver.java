/*
 * Runs follow-up work when the upgrade broadcast arrives. It records in a static flag that an
 * upgrade happened and rewrites this package's rows in the contacts status updates table. It also
 * creates the Android account from the stored username if none exists.
 */
package com.obnetra.android.upgrade;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.contacts.AuthUtil;
import com.obnetra.android.contacts.account.QikAccountManager;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;

public class OnUpgradeReceiver extends BroadcastReceiver {

	private static final String TAG = OnUpgradeReceiver.class.getSimpleName();
	/**
	 * Process-wide and never reset here, so it stays true until the process ends.
	 */
	private static boolean upgraded = false;
	
	
	public static boolean isUpgraded() {
		return upgraded;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		onUpgrade();
	}
	
    public static void onUpgrade() {
		
    	QLog.d(TAG, "Qik Application has been upgraded to the (hopefully) next version. " +
				 "Performing neseccary actions: ");
		upgraded = true;
		// The status updates rewrite runs only on SDK levels above ECLAIR_MR1.
		if(QikUtil.getSDKVersion() > Build.VERSION_CODES.ECLAIR_MR1) {
			updateStatusLabel();
		}
		
		QikAccountManager accountMgr = AuthUtil.getAccountManager();
		String username = QikPreferences.getUsername();
		// An account is created only when none exists and a username is stored; the second
		// argument is passed as null.
		if (accountMgr.hasQikAccount() == false && !TextUtils.isEmpty(username)) {
			accountMgr.createAndroidAccount(username, null);
		}
	}

	private static void updateStatusLabel() {
		QLog.d(TAG, "\tupdating STATUS_LABEL ID and resetting STATUS in StatusUpdates...");
		int rowsUpdated = 0;
		ContentValues values = new ContentValues();
		// Label and icon are stored as resource ids of this app and the status text is cleared.
		// Only rows whose STATUS_RES_PACKAGE is this package are touched.
		values.put(ContactsContract.StatusUpdates.STATUS_LABEL, R.string.app_name);
		values.put(ContactsContract.StatusUpdates.STATUS_ICON, R.drawable.icon);
		values.putNull(ContactsContract.StatusUpdates.STATUS);
		rowsUpdated = QikApp.cr().
			update(ContactsContract.StatusUpdates.CONTENT_URI,
	    		values, 
	    		ContactsContract.StatusUpdates.STATUS_RES_PACKAGE + " = ?", 
	    		new String[] { QikApp.context().getPackageName() });
		QLog.d(TAG, "\t... " + rowsUpdated + " rows updated");
	}	
}
