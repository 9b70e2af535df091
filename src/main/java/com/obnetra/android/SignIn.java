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
import com.obnetra.android.utilities.StringUtils;

/**
 * Main login activity
 */
public class SignIn extends QikActivity 
							implements LoginForm.LoginFormListener, DeviceIDNotRequired {

	private static final String TAG = "SignIn";
    /**
     * Menu ids; DEFAULT_CREDENTIALS is only added on dev builds.
     */
    private static final int ABOUT = Menu.FIRST;
    private static final int DEFAULT_CREDENTIALS = Menu.FIRST + 1;

    public static final int MAX_CHARS = 40;
    
    private LoginForm loginForm;
    
    /**
     * Created on first invalid input and then reused.
     */
    private Toast message = null;
    /**
     * Held so that a submit made while a login is still running is ignored.
     */
    private LoginThread loginThread;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	QLog.d(TAG, "## Activity: SignIn: onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);
        loginForm = (LoginForm) findViewById(R.id.login_form);
        // Registers this activity as the form's listener.
        loginForm.initSigninForm(this);
    }
    
	@Override
	public void onInvalidInput() {
		if(message == null) message = Toast.makeText(this, R.string.login_invalid_symbol, 2000);  
		message.show();
	}
	
	/** Handle emulation from harness*/
	private void processHarness(Intent data) {
		// Harness input is read only on dev builds and only when an intent is present.
		if (data == null || !QikUtil.isDev()) {
			return;
		}
		String emu_user_name = data.getStringExtra("username");
		String emu_user_password = data.getStringExtra("password");
		// Auto answer is turned on even when no credentials are supplied.
		boolean enableAutoAnswer = data.getBooleanExtra("enableAutoAnswer", false);
		if (enableAutoAnswer){
			QikUtil.setAutoAnswerOn();
		}
		// Both values must be non-blank. Because onResume passes the same launch intent each time,
		// the harness login runs again on every resume while those extras remain.
		if(!StringUtils.isBlank(emu_user_name) && !StringUtils.isBlank(emu_user_password)) {
			login(emu_user_name, emu_user_password);
		}
	}
	
	@Override
	public void onFormSubmitted() {
		login(loginForm.getUsername(), loginForm.getPassword());
	}
	
	private void login(String username, String password) {
		// A submit made while the previous thread is alive is dropped; a finished or never-started
		// thread is replaced.
		if(loginThread == null || !loginThread.isAlive()) {
			loginThread = new LoginThread(username, password);
			loginThread.start();
		}
	}
	
	private class LoginThread extends Thread {

		private String username;
		private String password;

		private LoginThread(String incomingUsername, String incomingPassword) {
			super(LoginThread.class.getSimpleName());
			this.username = incomingUsername;
			this.password = incomingPassword;
		}

		@Override
		public void run() {
			String incomingUsername = username;
			String oldUserName = QikPreferences.getUsername();
			QLog.d(TAG, "oldUserName=" + oldUserName);
			QikPreferences.removeEmail();
			// For example, a stored "user1" and an incoming "user2" drop all user data and store
			// "user2"; the same name keeps the data. The stored email is removed and the password
			// overwritten in every case.
			if (oldUserName == null || !oldUserName.equals(incomingUsername)) {
				QikUtil.dropUserData();
				QikPreferences.setUsername(username);
			}

		    QikPreferences.setPassword(password);
		    // An AuthIntent from the launch extras is passed on so SigningIn can complete the
		    // authentication request.
		    Intent signInIntent = new Intent(SignIn.this, SigningIn.class);
			if(getIntent() != null) {
				Bundle bundle = getIntent().getExtras();
				if(bundle != null) {
					Intent intent = (Intent) bundle.getParcelable("AuthIntent");
					if(intent != null){
						signInIntent.putExtra("AuthIntent", intent);
					}
				}
			}
		    // The outcome arrives in onActivityResult as one of the codes handled there.
		    startActivityForResult(signInIntent, 0);
		}

		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Delivered from SigningIn
    	if(resultCode == RESULT_FIRST_USER){
    		setResult(RESULT_FIRST_USER);
    		finish();
    	} else if(resultCode == 2) {
    		setResult(2);
    		finish();
    	} else if(resultCode == 3) {
    		// Code 3 keeps the screen open and clears only the password; any other code is
    		// ignored.
    		loginForm.clearPassword();
		}
    }
	
	@Override
    public void onResume() {
    	QLog.d(TAG, "## Activity: SignIn: onResume");
        super.onResume();
        // Re-enabled on every resume so the form can be submitted again after returning from
        // SigningIn.
        loginForm.setSubmitButtonClickable(true);
        QLog.d(TAG, "New intent has arrived: " + getIntent());
		processHarness(getIntent());
     }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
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
    	if(QikUtil.isDev()) {
    		menu.add(1, DEFAULT_CREDENTIALS, 0, "Set as default");
    	}
        return true;
    }
    

	@Override
	protected void onStop() {
		super.onStop();
		QLog.d(TAG, "## Activity: SignIn: onStop");
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	QLog.d(TAG, "## Activity: SignIn: onPause");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ABOUT) {
        	showDialog(Dialogs.ABOUT.id);
        }
        if (item.getItemId() == DEFAULT_CREDENTIALS){
        	// Saves the current form values as the DevLab defaults used by the search-key
        	// shortcut.
        	DevLab.setDefaultUser(loginForm.getUsername());
        	DevLab.setDefaultPassword(loginForm.getPassword());
        }
        // True for every item, whether or not it was recognised.
        return true;
    }

    public void signInTopButtonClicked(View view) {
    	Intent signUpIntent = new Intent();
		// The launch intent is forwarded as AuthIntent only when its action equals
		// action_authenticate.
		if (getIntent() != null
				&& getString(R.string.action_authenticate).equals(
						getIntent().getAction())) {
			signUpIntent.putExtra("AuthIntent", getIntent());
		}
		signUpIntent.setClass(this, SignUp.class);
		startActivity(signUpIntent);
		// Finishing means Back from SignUp does not return here.
		finish();
	}
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// On dev builds the search key fills in the DevLab defaults and submits them at once.
    	if(QikUtil.isDev() && keyCode == KeyEvent.KEYCODE_SEARCH){
    		loginForm.setUsername(DevLab.getDefaultUser());
    		loginForm.setPassword(DevLab.getDefaultPassword());
    		onFormSubmitted();
    		return false;
    	}
    	return super.onKeyUp(keyCode, event);
    }
}
