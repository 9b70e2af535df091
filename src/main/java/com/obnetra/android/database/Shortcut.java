/*
 * Contact shortcut, keyed by lookup key, typed by one of the SHORTCUT_* constants.
 */
package com.obnetra.android.database;

public class Shortcut {
	public static final int SHORTCUT_COMMON = 2;
	public static final int SHORTCUT_FAVE = 3;
	public static final int SHORTCUT_FAVE_DELETED = 4;

	public int shortcutId;
	public String lookupKey;
	public int shortcutType;
}
