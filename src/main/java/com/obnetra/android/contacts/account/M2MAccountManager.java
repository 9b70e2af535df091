/*
 * Registers and looks up Android accounts of the type given by QikUtil.getAccountType, through the
 * system AccountManager. createAndroidAccount is the main path. It adds the account, then answers
 * a pending authenticator request carried inside the caller's intent. It then turns on contacts
 * sync and makes the account's ungrouped contacts visible. Each other method queries or removes
 * accounts of that type through getQikAccounts, so they all see the same type as
 * createAndroidAccount.
 */
package com.obnetra.android.contacts.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Settings;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

public class M2MAccountManager implements QikAccountManager {
	
	private static final String TAG = "QikAccountManager";

	/**
	 * Reports true only when the intent's extras hold a non-null parcelable under "AuthIntent",
	 * the same key createAndroidAccount reads its nested authenticator intent from.
	 */
	@Override
	public boolean isCreatingAndroidAccount(Intent intent) {
		QLog.d(TAG, "isCreatingAndroidAccount()");
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				Intent authIntent = b.getParcelable("AuthIntent");
				if (authIntent != null) {
					// Returning true if the flow of creating Android account started
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Adds the account with no password and no user data. All follow-up work (hash reset,
	 * authenticator reply, sync, visibility) runs only when the add succeeds; otherwise only a
	 * warning is logged.
	 */
	@Override
	public void createAndroidAccount(String user, Intent intent) {
		QLog.d(TAG, "createAndroidAccount: creating account for user " + user);
		final String accountType = QikUtil.getAccountType();
		final Account account = new Account(user, accountType);
		QLog.d(TAG, "new account created: " + account);

		AccountManager am = AccountManager.get(QikApp.context());
		
		QLog.d(TAG, "createAndroidAccount(): there are "+getQikAccounts().length+" Qik accounts");

		// This call creates the account; false means it already exists.
		boolean success = am.addAccountExplicitly(account, null, null);
			
		// The authenticator extras sit two levels deep: the outer intent's extras hold an
		// "AuthIntent" intent, whose own extras hold the response.
		Intent iAuth = null;
		if ((intent != null) && (intent.getExtras() != null)) {
			iAuth = intent.getExtras().getParcelable("AuthIntent");
		}
		if (success)
		{
			// Resetting the stored contacts hash
			QikUtil.cleanContactsHash();
			
			Bundle finalBundle = null;
			if (iAuth!=null) {
				finalBundle = iAuth.getExtras();
		    }
			if (finalBundle != null) {
				// The response is what lets the system's add-account flow finish with the new
				// account name and type; it is only reached when the nested intent carried extras.
				AccountAuthenticatorResponse response =finalBundle.getParcelable("accountAuthenticatorResponse");
				Bundle bundle = new Bundle();
				bundle.putString(AccountManager.KEY_ACCOUNT_NAME, user);
				bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
				response.onResult(bundle);
			}
			// Enabling contacts sync for the new account
			enableContactsSync(true);

	        // The insert goes to the contacts Settings table marked as a sync adapter call, with
	        // UNGROUPED_VISIBLE set. A RemoteException is only logged, so account creation still
	        // counts as done.
	        try {
	            // Turn on visibility of the contacts imported into our raw contacts.
	
	            ContentProviderClient client =
	                    QikApp.cr().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
	            ContentValues values = new ContentValues();
	            values.put(Settings.ACCOUNT_NAME, account.name);
	            values.put(Settings.ACCOUNT_TYPE, account.type);
	            values.put(Settings.UNGROUPED_VISIBLE, true);
	            Uri uri = Settings.CONTENT_URI.buildUpon()
		        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
		        .build();
	            client.insert(uri, values);
	        } catch (RemoteException e) {
	            QLog.e(TAG, "Cannot make the Group Visible");
	        }
	    }
		else
		{
			QLog.w(TAG, "Account already exists");
		}
	}
	
	/**
	 * Always marks the account syncable (1) for the contacts authority; only automatic sync
	 * follows the flag. It works on the account getQikAccount returns, the first of the configured
	 * type.
	 */
	private void enableContactsSync(boolean isEnabled) {
		QLog.d(TAG, "Setting contact sync enabled: " + isEnabled);
		Account account = getQikAccount();
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, isEnabled);
	}

	/**
	 * Returns the first account of the configured type, or null when there is none.
	 */
	@Override
	public Account getQikAccount() {
		Account[] accounts = getQikAccounts();
		if (accounts != null && accounts.length > 0) {
			return accounts[0];
		}
		return null;
	}

	/**
	 * AccountManager.removeAccount runs asynchronously and no callback is passed, so accounts may
	 * still be listed right after this returns.
	 */
	@Override
	public void removeQikAccounts() {
    	QLog.d(TAG, "removeQikAccounts()");
    	AccountManager am = AccountManager.get(QikApp.context());
		for (Account account: getQikAccounts()) {
			am.removeAccount(account, null, null);
		}
	}

	@Override
	public boolean hasQikAccount() {
		int numAccounts = getQikAccounts().length;
		QLog.d(TAG, "hasQikAccount(): there are "+numAccounts+" qik accounts");
		return numAccounts > 0;
	}
	
	/**
	 * Reads the account type on every call, so a change in QikUtil.getAccountType is picked up at
	 * once; getAccountsByType gives an empty array, not null, when none match.
	 */
	private static Account[] getQikAccounts() {
		final String accountType = QikUtil.getAccountType();
		AccountManager am = AccountManager.get(QikApp.context());
		return am.getAccountsByType(accountType);
	}
}
