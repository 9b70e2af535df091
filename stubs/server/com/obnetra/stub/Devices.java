package com.obnetra.stub;

/**
 * For a test that begins on a phone where the user signed in earlier (see ServiceStub): the device
 * id the service gave that phone, which the test stores as SigningIn leaves it.
 */
public final class Devices {

	private Devices() {
	}

	public static String signedIn(User user) {
		return Accounts.newDevice(user);
	}
}
