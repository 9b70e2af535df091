package com.obnetra.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.obnetra.android.utilities.QikPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: phone-number verification from VerificationActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

	@Before
	public void setUp() {
		TestSupport.reset();
		QikPreferences.setUsername("alice");
		QikPreferences.setDeviceId("device-1");
	}

	@Test
	public void onlyEightToSixteenDigitsCanBeSent() {
		VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class,
				new Intent(QikApp.context(), VerificationActivity.class)).setup().get();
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
