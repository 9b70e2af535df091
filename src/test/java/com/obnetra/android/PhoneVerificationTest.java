/*
 * Signs a new account in through the app's own flow in setUp, then checks the verification screen
 * the home screen opens after sign-in. The static counter gives each test a different username.
 * The first test follows the typed number from the screen into the NetworkService intent, runs
 * that service, and waits until both the preferences and the account record show the approval. The
 * second checks which inputs enable the OK button, and that Later keeps the prompt away when the
 * home screen resumes.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Job 4: phone-number verification, which the home screen asks for after sign-in, over the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

	private static int users;
	private User user;
	private ActivityController<HomeM2M> home;

	@Before
	public void setUp() {
		TestSupport.reset();
		// The counter is incremented before it is appended, so the usernames end in 1, 2 and so
		// on.
		user = Accounts.add("pat" + ++users, "patpass7", null, "Pat");
		SigningIn signingIn = AppFlow.signIn(AppFlow.welcome(), user.username, user.password);
		AppFlow.await("sign-in", signingIn::isFinishing);
		// AppFlow.started(signingIn) is the intent the sign-in screen started, so home receives
		// exactly what sign-in handed on.
		home = Robolectric.buildActivity(HomeM2M.class, AppFlow.started(signingIn)).setup();
	}

	/** The service reported the phone unverified at sign-in: the home screen's resume asks for it. */
	private VerificationActivity open() {
		return AppFlow.next(home.get());
	}

	@Test
	public void theNumberGoesToTheServiceAndItsApprovalComesBack() {
		// the phone knows its own number
		shadowOf((TelephonyManager) QikApp.context().getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number("+15550100123");
		VerificationActivity screen = open();
		AppFlow.type(screen, R.id.phone_number, "5550100123");
		// The expected number is built from the prefix the screen shows, not written out, so the
		// assertion holds whatever prefix the screen derives.
		String number = ((TextView) screen.findViewById(R.id.phone_prefix)).getText() + "5550100123";
		screen.findViewById(R.id.ok).performClick();
		assertTrue(screen.isFinishing());

		Intent[] send = new Intent[1];
		// Each poll takes the next started service; services without a "phone" extra are skipped
		// until the verification request turns up.
		AppFlow.await("the number for the network service",
				() -> (send[0] = shadowOf(QikApp.context()).getNextStartedService()) != null && send[0].hasExtra("phone"));
		assertEquals(number, send[0].getStringExtra("phone"));
		// The service is started by hand and destroyed in finally, so a wait that times out does
		// not leave it running into the next test.
		ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class, send[0]).create()
				.startCommand(0, 1);
		try {
			AppFlow.await("the approval", QikPreferences::isNumberVerified);
		} finally {
			service.destroy();
		}
		assertEquals(number, user.phone);
		assertTrue(user.phoneVerified);
		assertEquals(2, QikPreferences.getPhoneApproved());
	}

	@Test
	public void onlyEightToSixteenDigitsCanBeSent() {
		VerificationActivity screen = open();
		EditText number = screen.findViewById(R.id.phone_number);
		// The field starts empty and OK is disabled; 7 digits stay disabled, 8 enable it, a letter
		// disables it and 17 digits disable it, so only 8 to 16 digits are accepted.
		assertFalse(screen.findViewById(R.id.ok).isEnabled());
		number.setText("5550100");
		assertFalse(screen.findViewById(R.id.ok).isEnabled());
		number.setText("55501001");
		assertTrue(screen.findViewById(R.id.ok).isEnabled());
		number.setText("5550100x");
		assertFalse(screen.findViewById(R.id.ok).isEnabled());
		number.setText("12345678901234567");
		assertFalse(screen.findViewById(R.id.ok).isEnabled());
		// Later: no prompt again in this run
		screen.findViewById(R.id.later).performClick();
		assertTrue(screen.isFinishing());
		// Pausing and resuming re-runs the home screen's resume check; nothing started shows that
		// Later was remembered.
		home.pause().resume();
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}
}
