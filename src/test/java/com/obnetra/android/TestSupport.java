/*
 * Static helpers shared by the tests. reset reaches each cached static field by class and field
 * name through reflection and gives it the value a freshly installed app would start with. Because
 * those names are strings, renaming a field breaks reset at run time, not at compile time. get and
 * set turn every reflection failure into an AssertionError, which fails the test that called
 * reset. Tests call reset first in setUp, before anything touches the app's statics.
 */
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
		// Android names its main thread "main", which QikEngineService.assertMainThread checks
		Thread.currentThread().setName("main");
		set("com.obnetra.android.premium.PremiumStatusStorage", "capabilities", null);
		set("com.obnetra.android.utilities.preferences.Preferences", "sharedPreferences",
				QikApp.context().getSharedPreferences("qikprefs", 0));
		set("com.obnetra.android.SignOffTask", "runCount", 0);
		set("com.obnetra.android.database.DB", "instance", null);
		// the media store's cursor and the entries read from it belong to the last test's application
		com.obnetra.android.database.dao.StreamMetadataDao.resetMediaDb();
		com.obnetra.android.database.dao.StreamMetadataDao.refresh();
		set("com.obnetra.android.CallLogProvider", "provider", null);
		set("com.obnetra.android.contacts.ContactManagerProvider", "byContractManager", null);
		set("com.obnetra.android.contacts.AbstractContactListActivity", "searchString", "");
		((java.util.List<?>) get("com.obnetra.android.contacts.AbstractContactListActivity", "searchListeners")).clear();
		set("com.obnetra.android.utilities.QikPreferences", "hdSupportedCached", null);
		set("com.obnetra.qikky.QikEngine", "qe", null);
		set("com.obnetra.qikky.QikEngine", "connectingState", com.obnetra.qikky.NativeNetworkState.OFFLINE);
		set("com.obnetra.qikky.QikEngine", "uiHandlerRef", null);
		set("com.obnetra.android.m2m.VideoCallSession", "currentSession", null);
		set("com.obnetra.android.metrics.cdr.CallBIManager", "instance", null);
		set("com.obnetra.android.metrics.codecs.CodecBiManager", "instance", null);
		// the contacts sync keeps where it paused in files under /sdcard, which outlive a test and a run
		new com.obnetra.android.contacts.PersistentStore().clearCache();
	}

	/** Stores the capabilities the service sends a paying user, as a test's own call may. */
	public static void storePremium() throws org.json.JSONException {
		// Same fields as the capabilities in GalleryTest's pick test, but with camera_roll_usage
		// and hd_video_recording true.
		com.obnetra.android.premium.PremiumStatusStorage.save(com.obnetra.android.premium.Capabilities.build(
				"{\"video_mail\":true,\"camera_roll_usage\":true,"
				+ "\"video_upload_options\":{\"current_count\":0,\"is_limited\":false,\"max_limit\":null},"
				+ "\"video_upload\":true,\"hd_video_recording\":true}"));
	}

	static Object get(String className, String field) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			// Passing null reads a static field; naming an instance field throws
			// NullPointerException, which is not wrapped as an AssertionError.
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String className, String field, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			// Setting a static final field throws IllegalAccessException even after setAccessible,
			// which surfaces here as an AssertionError.
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
