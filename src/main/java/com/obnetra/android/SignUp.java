/*
 * Sign-up screen: on submit it always wipes the previous user's data and stores the username,
 * password, email and contacts-sync choice. It then starts SigningIn with a "signed up" flag and
 * any forwarded AuthIntent. Result codes RESULT_FIRST_USER and 2 are passed up and finish the
 * screen, and the top button switches to SignIn.
 */
package com.obnetra.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.obnetra.android.ui.LoginForm;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;

public class SignUp extends QikActivity
						implements LoginForm.LoginFormListener, DeviceIDNotRequired {
	
	public static final String TAG = "SignUp";
	private static final int ABOUT = Menu.FIRST;
	private LoginForm loginForm;
	private Toast message = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up);
		loginForm = (LoginForm) findViewById(R.id.login_form);
		// Registers this activity as the form's listener in sign-up mode.
		loginForm.initSignupForm(this);
	}

	@Override
	public void onInvalidInput() {
		// Created on first invalid input and reused afterwards.
		if (message == null)
			message = Toast.makeText(this, R.string.login_invalid_symbol, 2000);
		message.show();
	}

	@Override
	public void onFormSubmitted() {
		// Unlike SignIn, the user data is dropped even when the username matches the stored one.
		QikUtil.dropUserData();
		QikPreferences.setUsername(loginForm.getUsername());
		QikPreferences.setPassword(loginForm.getPassword());
		QikPreferences.setEmail(loginForm.getEmail());
		Intent signInIntent = new Intent(this, SigningIn.class);
		// Tells SigningIn that this attempt follows a sign-up.
		signInIntent.putExtra("signed up", true);

		if(getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if(bundle != null) {
				Intent intent = (Intent) bundle.getParcelable("AuthIntent");
				if(intent != null){
					signInIntent.putExtra("AuthIntent", intent);
				}
			}
		}

		// Stored before SigningIn starts.
		QikPreferences.setEnableContactsSync(loginForm.isContactsSyncEnabled());
		startActivityForResult(signInIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Delivered from SigningIn
		if (resultCode == RESULT_FIRST_USER) {
			setResult(RESULT_FIRST_USER);
			finish();
		} else if (resultCode == 2) {
			setResult(2);
			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		try {
			// An exception from the default dispatch is logged and the event is reported as
			// handled.
			ret = super.dispatchKeyEvent(event);
		} catch (Exception e) {
			QLog.e(TAG, "Exception at dispatchKeyEvent> " + e);
			return true;
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ABOUT, 0, R.string.qtn_qik_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ABOUT) {
			showDialog(Dialogs.ABOUT.id);
		}
		return true;
	}

	public void signUpTopButtonClicked(View view) {
    	Intent signInIntent = new Intent();
		// The launch intent is forwarded as AuthIntent only when its action equals
		// action_authenticate; finishing keeps this screen off the back stack.
		if (getIntent() != null
				&& getString(R.string.action_authenticate).equals(
						getIntent().getAction())) {
			signInIntent.putExtra("AuthIntent", getIntent());
		}
		signInIntent.setClass(this, SignIn.class);
		startActivity(signInIntent);
		finish();
	}
	
	@Override
	public void onResume() {
		QLog.d(TAG, "## Activity: SignUp: onResume");
		super.onResume();
		// Re-enabled on every resume so the form can be submitted again.
		loginForm.setSubmitButtonClickable(true);
	}
}
