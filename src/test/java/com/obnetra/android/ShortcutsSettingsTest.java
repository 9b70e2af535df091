/*
 * Drives ShortcutsSettings against the contacts provider that PhoneContactsProvider.install sets
 * up. A tap on the first row starts a contact pick, and the picked contact's URI comes back as the
 * activity result. The test then checks both the stored Shortcut and the row added for it. A tap
 * on that row opens the delete confirmation, whose positive button removes the shortcut from the
 * database and from the screen. click idles the main looper around each tap, so the list is built
 * before it is clicked and the handling has finished before anything is asserted.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract.Contacts;

import com.obnetra.android.contacts.PhoneContactsProvider;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Shortcut;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.utilities.QikPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowStatFs;

/** Share shortcuts: a contact picked on the shortcuts screen becomes a shortcut and can be removed. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsSettingsTest {

	@Before
	public void setUp() {
		TestSupport.reset();
		PhoneContactsProvider.install();
		QikPreferences.setDeviceId("device-1");
		QikPreferences.setUsername("me");
		// a phone with free internal storage (Robolectric reports none)
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 5000, 5000);
	}

	@Test
	public void pickedContactBecomesAShortcutAndIsRemoved() {
		ShortcutsSettings screen = Robolectric.buildActivity(ShortcutsSettings.class).setup().get();
		ContentResolver cr = screen.getContentResolver();
		String ann = PhoneContactsProvider.addContact(cr, "Ann Lee", "+15550001", null);

		// Row 0 is the entry that adds a shortcut; shortcuts follow it, which is why one shortcut
		// makes the count 2 and places its row at index 1.
		click(screen, 0);
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.intent.getData());
		// lookupContact turns the lookup key into a contact URI, the form a contact picker's
		// result carries.
		Uri picked = Contacts.lookupContact(cr, Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, ann));
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		Shortcut[] shortcuts = DB.openDatabase().getShortcuts();
		assertEquals(1, shortcuts.length);
		assertEquals(ann, shortcuts[0].lookupKey);
		assertEquals(Shortcut.SHORTCUT_COMMON, shortcuts[0].shortcutType);
		PreferenceScreen list = screen.getPreferenceScreen();
		assertEquals(2, list.getPreferenceCount());
		Preference row = list.getPreference(1);
		assertEquals("Ann Lee", row.getTitle().toString());
		assertEquals("Phone number: +15550001", row.getSummary().toString());

		// a tap on the row asks whether to delete it
		click(screen, 1);
		Dialog confirm = shadowOf(screen).getDialogById(Dialogs.DELETE_SHORTCUT.id);
		confirm.findViewById(R.id.positiveButton).performClick();
		// Once the last shortcut is gone, getShortcuts returns null, not an empty array.
		assertNull(DB.openDatabase().getShortcuts());
		assertEquals(1, screen.getPreferenceScreen().getPreferenceCount());
	}

	private static void click(ShortcutsSettings screen, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		screen.getListView().performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
