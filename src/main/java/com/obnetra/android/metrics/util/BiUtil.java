/*
 * Gives BI records an identifier for the handset, read from the system's secure settings; the
 * private constructor keeps the class static-only.
 */
package com.obnetra.android.metrics.util;

import android.provider.Settings;

import com.obnetra.android.QikApp;

public class BiUtil {

	private BiUtil() {
	}

	/**
	 * The id of this handset in BI records: the Android id, which, unlike the device id the server
	 * assigns at sign-in, does not change with the signed-in user.
	 */
	public static String getTerminalId() {
		// Read on every call, through the application context from QikApp.
		return Settings.Secure.getString(QikApp.context().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
