/*
 * Drives the contacts screen opened from home's video chat button through its contacts, recent
 * calls and dialpad tabs, backed by a fake phone contacts provider and the app's call log
 * provider. Robolectric starts no tab activities, so open, showTab and startTab build each tab
 * with the screen as parent and make it the screen's current activity. Lists fill in the
 * background, so waitForRows polls the adapter until it has the wanted row count or 5 s pass.
 * addAppUser writes the provider rows that mark a phone contact as an app user with a presence.
 */
package com.obnetra.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnetra.android.AppFlow;
import com.obnetra.android.CallLogProvider;
import com.obnetra.android.DialpadActivity;
import com.obnetra.android.HomeM2M;
import com.obnetra.android.R;
import com.obnetra.android.TestSupport;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.m2m.activity.OutCallScreen;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The contacts screen (M2MContacts) and its three tabs, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

	/**
	 * The application's resolver. setUp obtains it after the fake provider is installed, and
	 * addAppUser writes through it.
	 */
	private ContentResolver cr;

	@Before
	public void setUp() {
		TestSupport.reset();
		PhoneContactsProvider.install();
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		// signed in the way SigningIn leaves it, on Wi-Fi
		QikPreferences.setDeviceId("device-1");
		QikPreferences.setUsername("me");
		AppFlow.onWifi();
	}

	@Test
	public void contactsTabListsFiltersSearchesAndCallsAContact() {
		PhoneContactsProvider.addContact(cr, "Ann Lee", "+15550001", null);
		PhoneContactsProvider.addContact(cr, "Bob Stone", "+15550002", null);
		// Only the second contact becomes an app user, so it sorts first and is the only row kept
		// by the app-users filter.
		addAppUser("Bob Stone", "bob", Presence.AVAILABLE);

		ActivityController<M2MContacts> controller = openFromHome();
		M2MContacts screen = controller.get();
		AbstractContactListActivity tab = (AbstractContactListActivity) screen.getCurrentActivity();
		assertTrue(tab instanceof ContactListTab);
		ListView list = (ListView) tab.findViewById(R.id.contactList_list);
		// the list starts on all contacts, app users first
		assertEquals(Arrays.asList("Bob Stone", "Ann Lee"), waitForNames(list, 2));

		Spinner filter = (Spinner) tab.findViewById(R.id.contactList_contactsFilter);
		assertEquals("All contacts", filter.getSelectedItem().toString());
		// Position 0 keeps only app users, leaving one row; position 1 goes back to all contacts
		// and two rows.
		filter.setSelection(0);
		assertEquals(Arrays.asList("Bob Stone"), waitForNames(list, 1));
		filter.setSelection(1);
		// The result is not used; the call only waits for the full list to come back before the
		// search.
		waitForNames(list, 2);

		// A search reaches the screen as a new intent; the empty query that follows brings back
		// the unfiltered list.
		search(controller, "ann");
		assertEquals(Arrays.asList("Ann Lee"), waitForNames(list, 1));
		search(controller, "");
		waitForNames(list, 2);

		// a tap on an app user who is online calls him
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The call is read from the screen because the tab's start goes through its parent. The
		// intent carries the contact's display name, user name and phone number.
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(OutCallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("Bob Stone", call.getStringExtra("display_name"));
		assertEquals("bob", call.getStringExtra("qik_id"));
		assertEquals("+15550002", call.getStringExtra("phone"));
	}

	@Test
	public void recentCallsTabListsCallsByTypeFiltersAndClears() {
		CallLogProvider calls = CallLogProvider.getInstance();
		// Four calls: outgoing, missed, accepted and incoming. The last one is never confirmed, so
		// only three rows are expected.
		calls.registerOutCall("c1", null, "Ann Lee", "ann", "+15550001");
		calls.registerMissedCall("c2", null, "Bob Stone", "bob", "+15550002");
		calls.acceptCall("c3", null, "Carl Dean", "carl", "+15550003");
		calls.registerIncommingCall("c4", null, "Dora Ray", "dora", "+15550004");
		ActivityController<M2MContacts> controller = openFromHome();
		// Raises one missed-call notification, which showing the recent calls tab must clear.
		QikUtil.raiseMissedCallNotification(controller.get(), "Bob Stone");
		NotificationManager notifications = controller.get().getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(notifications).size());

		RecentCallsTab tab = (RecentCallsTab) showTab(controller.get(), "calllog");
		assertEquals(0, shadowOf(notifications).size());
		ListView list = (ListView) tab.findViewById(R.id.contactList_list);
		// newest first; a call not yet confirmed is not listed
		assertEquals(Arrays.asList("Carl Dean", "Bob Stone", "Ann Lee"), waitForRows(list, 3, R.id.callLog_displayName));
		// The accepted call gets the incoming icon, the missed call the missed icon, and the
		// outgoing call the outgoing icon.
		assertEquals(R.drawable.m2m_recent_list_incoming_icon, callTypeIcon(list, 0));
		assertEquals(R.drawable.m2m_recent_list_missed_icon, callTypeIcon(list, 1));
		assertEquals(R.drawable.m2m_recent_list_outgoing_icon, callTypeIcon(list, 2));

		Spinner filter = (Spinner) tab.findViewById(R.id.contactList_contactsFilter);
		// Filter position 3 shows missed calls only; position 0 then brings back all three rows.
		filter.setSelection(3);
		assertEquals("Missed calls", filter.getSelectedItem().toString());
		assertEquals(Arrays.asList("Bob Stone"), waitForRows(list, 1, R.id.callLog_displayName));
		filter.setSelection(0);
		waitForRows(list, 3, R.id.callLog_displayName);

		// The first menu item clears the call log. Besides the list emptying, a query on the
		// provider must return no rows.
		assertTrue(shadowOf(tab).clickMenuItem(Menu.FIRST));
		assertEquals(0, waitForRows(list, 0, R.id.callLog_displayName).size());
		Cursor left = calls.query(CallLogProvider.CALLLOG_CONTENT_URI, null, null, null, null);
		assertEquals(0, left.getCount());
		left.close();
	}

	@Test
	public void dialpadCallsTheTypedIdAndRefusesAnEmptyOne() {
		M2MContacts screen = openFromHome().get();
		DialpadActivity dialpad = (DialpadActivity) showTab(screen, "dialpad");
		EditText id = (EditText) dialpad.findViewById(R.id.dialpad_callText);

		// With the id field empty, no call is started and the screen shows its
		// no-communication-fields dialog.
		dialpad.findViewById(R.id.dialpad_callButton).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(shadowOf(screen).getDialogById(Dialogs.NO_COMMUNICATION_FIELDS.id).isShowing());

		// Leading and trailing spaces are trimmed, so both the id and the display name come out as
		// the bare text.
		id.setText(" carol ");
		dialpad.findViewById(R.id.dialpad_callButton).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(OutCallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("carol", call.getStringExtra("qik_id"));
		assertEquals("carol", call.getStringExtra("display_name"));
	}

	private static int callTypeIcon(ListView list, int position) {
		// Reads back the drawable resource the row's type icon was created from, so the icon can
		// be compared with R.drawable ids.
		ImageView icon = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.callLog_callType);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private ActivityController<M2MContacts> openFromHome() {
		// Home is set up fully and its video chat button must start the contacts screen. That
		// intent is then opened with its first tab.
		HomeM2M home = Robolectric.buildActivity(HomeM2M.class).setup().get();
		home.findViewById(R.id.video_chat_btn).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(M2MContacts.class.getName(), intent.getComponent().getClassName());
		return open(intent);
	}

	/**
	 * Robolectric's TabHost starts no tab activities, so the test does what the TabHost's
	 * LocalActivityManager would: it starts the first tab's activity inside the screen before the
	 * screen selects it.
	 */
	public static ActivityController<M2MContacts> open(Intent intent) {
		ActivityController<M2MContacts> controller = Robolectric.buildActivity(M2MContacts.class, intent);
		startTab(controller.get(), new Intent(RuntimeEnvironment.getApplication(), ContactListTab.class));
		controller.setup();
		// Runs whatever the screen's setup posted to the main looper before the controller is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The user taps the tab with this tag: its activity starts inside the screen and is selected. */
	static Activity showTab(M2MContacts screen, String tag) {
		Activity tab = startTab(screen, shadowOf(shadowOf(screen.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
		screen.getTabHost().setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
		return tab;
	}

	private static Activity startTab(M2MContacts screen, Intent intent) {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
		ActivityController<? extends Activity> tab = Robolectric.buildActivity(type, intent);
		// The parent is set before setup, so the tab is already inside the screen from its first
		// lifecycle call. Making it the screen's current activity lets getCurrentActivity return
		// it, as the first test relies on.
		shadowOf(tab.get()).setParent(screen);
		tab.setup();
		shadowOf(screen).setCurrentActivity(tab.get());
		return tab.get();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			// Loads the activity class named by the intent's component; a missing class fails the
			// test as an AssertionError.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The search dialog hands its query to the singleTop screen as a new intent. */
	private static void search(ActivityController<M2MContacts> screen, String query) {
		// Because the screen is singleTop, the query arrives through newIntent on the existing
		// screen, not as a new activity.
		screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
	}

	static List<String> waitForNames(ListView list, int count) {
		return waitForRows(list, count, R.id.contactItem_displayName);
	}

	/** Waits for the list's background requery to bring the given number of rows; returns their texts. */
	static List<String> waitForRows(ListView list, int count, int textId) {
		// After 5 s the rows last read are returned even if the count never matched, so the
		// caller's assertEquals shows the actual rows.
		long end = System.currentTimeMillis() + 5000;
		List<String> names;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			names = new ArrayList<String>();
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				// Every row is built fresh from the adapter with no view to recycle, and its text
				// is read from the view with the given id.
				TextView name = (TextView) adapter.getView(i, null, list).findViewById(textId);
				names.add(name.getText().toString());
			}
			if (names.size() == count) {
				return names;
			}
			// Gives the background requery time before the looper is idled again.
			sleep(20);
		} while (System.currentTimeMillis() < end);
		return names;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * What the contacts sync and the presence updates leave for a contact who uses the app: a raw
	 * contact of the app's account kept together with the phone's contact, with the IM row of the
	 * app's protocol and its presence.
	 */
	private void addAppUser(String name, String username, int presence) {
		// Takes the first raw contact whose data has this display name, meaning the phone contact
		// added earlier.
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, "display_name = ?",
				new String[] { name }, null);
		c.moveToFirst();
		long localRaw = c.getLong(0);
		c.close();
		ContentValues raw = new ContentValues();
		// The raw contact belongs to the app's account for the signed-in user, and SYNC1 holds the
		// service user name.
		raw.put(RawContacts.ACCOUNT_NAME, QikUtil.getUsername());
		raw.put(RawContacts.ACCOUNT_TYPE, QikUtil.getAccountType());
		raw.put(RawContacts.SYNC1, username);
		long appRaw = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, raw).getLastPathSegment());
		ContentValues im = new ContentValues();
		im.put(Data.RAW_CONTACT_ID, appRaw);
		im.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
		im.put(Im.DATA, username);
		im.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
		// The custom protocol string marks the IM row as the app's. ContactsSyncTest matches the
		// same value in the data6 column.
		im.put(Im.CUSTOM_PROTOCOL, "com.obnetra.android.protocol");
		long imId = Long.parseLong(cr.insert(Data.CONTENT_URI, im).getLastPathSegment());
		ContentValues together = new ContentValues();
		// Keep-together makes the provider aggregate the app's raw contact with the phone's raw
		// contact, so both show as one contact.
		together.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
		together.put(AggregationExceptions.RAW_CONTACT_ID1, appRaw);
		together.put(AggregationExceptions.RAW_CONTACT_ID2, localRaw);
		cr.update(AggregationExceptions.CONTENT_URI, together, null, null);
		ContentValues status = new ContentValues();
		// Presence is attached to the IM data row by its id, which was read from the insert's
		// returned URI.
		status.put(StatusUpdates.DATA_ID, imId);
		status.put(StatusUpdates.PRESENCE, presence);
		cr.insert(StatusUpdates.CONTENT_URI, status);
	}
}
