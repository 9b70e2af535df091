package com.obnetra.android;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;

/**
 * This is the Welcome screen displayed when a user is not logged in
 * 
 * 	This Activity does not require a DeviceID per implementing the (@link DeviceIDNotRequired) interface
 * 
 *
 */
public class Welcome extends QikActivity implements DeviceIDNotRequired {

	private static final String TAG = Welcome.class.getSimpleName();

	private static final int DEV_LAB = Menu.FIRST;

	private static final int ABOUT = Menu.FIRST + 1;

	private Button mCreate;

	private AccountAuthenticatorResponse mResponse = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		QLog.d(TAG, "## Activity: Welcome: onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);

		mCreate = (Button) findViewById(R.id.create);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Set only when started through the account manager; answered in onDestroy once finishing.
			mResponse = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		}

		// If the config file exists erase it
		final File qikIni = QikUtil.getQikIniFile();
		// A stale config file is removed each time this screen is created.
		if (qikIni.exists() && !qikIni.delete()) {
			QLog.w(TAG, "can't delete file " + qikIni.getAbsolutePath());
		}		
	}

	@Override
	public void onDestroy() {
		QLog.d(TAG, "## Activity: Welcome: onDestroy");
		super.onDestroy();
		if (mResponse != null && isFinishing()) {
			// A null result tells the account manager the request ended without an account; a
			// screen destroyed only to be recreated (a rotation) keeps the request open.
			mResponse.onResult(null);
		}
	}

	@Override
	protected void onResume() {
		QLog.d(TAG, "## Activity: Welcome: onResume");
		super.onResume();
		// Re-enables the create button that signUpButtonClicked disables, so it works again after
		// returning.
		mCreate.setClickable(true);
		// Closes this screen once a sign-in has completed elsewhere.
		if (QikUtil.isSignedIn()){
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (QikUtil.isDev()) {
			menu.add(Menu.NONE, DEV_LAB, Menu.NONE, "Dev Lab").setIcon(
					android.R.drawable.ic_menu_manage).setIntent(new Intent(this, DevLab.class));
		}

		menu.add(Menu.NONE, ABOUT, Menu.NONE, R.string.qtn_qik_about);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case ABOUT:
			showDialog(Dialogs.ABOUT.id);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void signInButtonClicked(View src) {
		Intent i = new Intent();		
		// The original intent is forwarded only for the authenticate action, so sign-in can answer
		// the account request.
		if (getIntent() != null && getString(R.string.action_authenticate).equals(getIntent().getAction())) {
			//Intent for authentication. 
			i.putExtra("AuthIntent", getIntent());
		}
		i.setClass(this, SignIn.class);
		startActivity(i);
	}

	public void signUpButtonClicked(View src) {
		Intent i = new Intent();		
		if (getIntent() != null && getString(R.string.action_authenticate).equals(getIntent().getAction())) {
			//Intent for authentication. 
			i.putExtra("AuthIntent", getIntent());
		}
		// Disabled to prevent repeat taps from opening several sign-up screens; onResume restores
		// it.
		mCreate.setClickable(false);
		i.setClass(this, SignUp.class);
		startActivity(i);
	}
}
