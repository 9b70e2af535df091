package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.obnetra.stub.ServiceStub;
import com.obnetra.stub.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 4: phone-number verification from VerificationActivity, over the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

	private static int users;
	private User user;

	@Before
	public void setUp() {
		TestSupport.reset();
		ServiceStub.start();
		user = Accounts.add("pat" + ++users, "patpass7", null, "Pat");
		QikPreferences.setUsername(user.username);
		QikPreferences.setPassword(user.password);
		QikPreferences.setDeviceId(ServiceStub.signIn(user.username));
	}

	private static VerificationActivity open() {
		return AppFlow.launch(new Intent(QikApp.context(), VerificationActivity.class));
	}

	@Test
	public void theNumberGoesToTheServiceAndItsApprovalComesBack() {
		// sign-in left the user unverified; the phone knows its own number
		QikPreferences.setNumberVerified(false);
		shadowOf((TelephonyManager) QikApp.context().getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number("+15550100123");
		VerificationActivity screen = open();
		AppFlow.type(screen, R.id.phone_number, "5550100123");
		String number = ((TextView) screen.findViewById(R.id.phone_prefix)).getText() + "5550100123";
		screen.findViewById(R.id.ok).performClick();
		assertTrue(screen.isFinishing());

		Intent[] send = new Intent[1];
		AppFlow.await("the number for the network service",
				() -> (send[0] = shadowOf(QikApp.context()).getNextStartedService()) != null);
		assertEquals(number, send[0].getStringExtra("phone"));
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
		assertFalse(screen.findViewById(R.id.ok).isEnabled());
		number.setText("5550100");
		assertFalse(screen.findViewById(R.id.ok).isEnabled());
		number.setText("55501001");
		assertTrue(screen.findViewById(R.id.ok).isEnabled());
		number.setText("5550100x");
		assertFalse(screen.findViewById(R.id.ok).isEnabled());
		number.setText("12345678901234567");
		assertFalse(screen.findViewById(R.id.ok).isEnabled());
	}
}
