/*
 * Implements the account interface with no Android account behind it: every action does nothing,
 * hasQikAccount always answers true and getQikAccount returns null.
 */
package com.obnetra.android.contacts.account;

import android.accounts.Account;
import android.content.Intent;

public class NonM2MAccountManager implements QikAccountManager {

	@Override
	public boolean isCreatingAndroidAccount(Intent intent) {
		return false;
	}

	@Override
	public void createAndroidAccount(String user, Intent intent) {
	}

	@Override
	public void removeQikAccounts() {
	}

	@Override
	public boolean hasQikAccount() {
		return true;
	}

	@Override
	public Account getQikAccount() {
		return null;
	}

}
