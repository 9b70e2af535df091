/*
 * Turns a native UI-state code into a log label by appending the number to a fixed prefix, so code
 * 3 gives ui_state_3.
 */
package com.obnetra.qikky;

/**
 * Names of the native engine's UI-state codes, for logging. The codes are defined by the native
 * engine only, so a code is named by its number.
 */
public class UIStates {

	private UIStates() {
	}

	public static String toString(int state) {
		return "ui_state_" + state;
	}
}
