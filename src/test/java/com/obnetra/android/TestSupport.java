package com.obnetra.android;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new Application, while the app keeps process-wide caches in static
 * fields; this drops them so each test starts like a freshly installed app.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void reset() {
		set("com.obnetra.android.premium.PremiumStatusStorage", "capabilities", null);
		set("com.obnetra.android.utilities.preferences.Preferences", "sharedPreferences",
				QikApp.context().getSharedPreferences("qikprefs", 0));
		set("com.obnetra.android.SignOffTask", "runCount", 0);
	}

	static void set(String className, String field, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
