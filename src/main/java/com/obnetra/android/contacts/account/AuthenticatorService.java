/*
 * Bound service that gives one Authenticator to the account manager. onCreate builds it and onBind
 * returns its binder, so onBind relies on onCreate having run first, which the Service lifecycle
 * ensures. Only addAccount does real work, and it hands back an intent for Welcome rather than
 * creating the account itself.
 */
package com.obnetra.android.contacts.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.obnetra.android.R;
import com.obnetra.android.Welcome;

/**
 * Account authenticator for the app's account type. Adding an account from the system settings
 * opens Welcome with the authenticate action and the response, which the sign-in or sign-up flow
 * answers once the account is created (M2MAccountManager.createAndroidAccount).
 */
public class AuthenticatorService extends Service {

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Runs only after onCreate, so authenticator is set, and every binding gets the same
		// binder.
		return authenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator {

		private final Context context;

		Authenticator(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
				String authTokenType, String[] requiredFeatures, Bundle options) {
			// The returned bundle carries only KEY_INTENT, which tells the account manager to
			// start this activity; the response travels inside the intent so Welcome can report
			// the result later.
			final Intent intent = new Intent(context, Welcome.class);
			intent.setAction(context.getString(R.string.action_authenticate));
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			final Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			// Every operation except addAccount and confirmCredentials throws
			// UnsupportedOperationException, so only account creation is served.
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			throw new UnsupportedOperationException();
		}
	}
}
