/*
 * Converts strings to int, falling back to a default instead of throwing.
 */
package com.obnetra.android.utilities;

public class NumberUtils {

	private NumberUtils() {
	}

	/** Parses s as an int; a null or non-numeric value gives defaultValue. */
	public static int toInt(String s, int defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			// Surrounding spaces are not trimmed, so they also give the default.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
