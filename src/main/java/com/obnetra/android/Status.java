/*
 * Reads and flips the stage flag through a new StaticPreferences on each call, so both methods
 * need QikApp.context() to be set.
 */
package com.obnetra.android;

import com.obnetra.android.utilities.StaticPreferences;

/**
 * The stage/production server switch, kept in the static preferences so it survives sign-off.
 */
public class Status {

	private Status() {
	}

	public static boolean isStage() {
		return new StaticPreferences(QikApp.context()).isInStageMode();
	}

	public static void changeStageMode() {
		final StaticPreferences preferences = new StaticPreferences(QikApp.context());
		preferences.switchMode(!preferences.isInStageMode());
	}
}
