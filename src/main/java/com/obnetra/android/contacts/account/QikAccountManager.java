package com.obnetra.android.contacts.account;

import android.accounts.Account;
import android.content.Intent;

/**
 * Abstracts the platform account handling so callers work the same with or without a real Android
 * account.
 */
public interface QikAccountManager {

	public boolean isCreatingAndroidAccount(Intent intent);
	
	/**
	 * Creating an account that already exists has no effect.
	 */
	public void createAndroidAccount(String user, Intent intent);
	
    /**
     * Get the account that the contacts are associated with.
     */
    public Account getQikAccount();

	/**
	 * Remove all Qik Accounts if there is any.
	 * see com.obnetra.android.contacts.account.QikAccountManager#hasQikAccount()
	 */
	public void removeQikAccounts();
	
	/**
	 * Check if there is a standard Android account belonging to Qik plugin or not.
	 * see com.obnetra.android.contacts.account.QikAccountManager#createAndroidAccount(String,Intent)
	 * 
	 * @return true if there is a standard Android Qik account
	 */
	public boolean hasQikAccount();
}
