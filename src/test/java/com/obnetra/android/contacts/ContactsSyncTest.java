/*
 * Runs the contacts sync the way the system would: find the sync adapter the manifest declares,
 * call its startSync as the system uid, then hand the service intent the app starts to the service
 * controller. The sync thread sends the phone's numbers and e-mails to the stub service and writes
 * app-user rows into the fake contacts provider. Tests check what the stub's contact list holds
 * and which contacts got the app's IM rows, and whether pause, resume and stop reach a running
 * sync. The provider's hold and release catch the thread mid-read, and progress broadcasts tell
 * when a sync has ended.
 */
package com.obnetra.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Data;

import com.obnetra.android.R;
import com.obnetra.android.TestSupport;
import com.obnetra.android.Waiting;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.ContactLists;
import com.obnetra.stub.ServiceStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * The contacts sync: the system runs the sync adapter the manifest declares, the app sends the
 * phone's numbers and e-mails to the service (stubs/server) and files the service's users among
 * the phone's contacts under its own account.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

	/**
	 * Static, so each test in the run signs in a user name no earlier test used: syncer1, syncer2
	 * and so on.
	 */
	private static int users;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Progress values from the sync broadcasts, with -1 when the extra is missing. It is cleared
	 * after each completed sync.
	 */
	private final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
	private ContentResolver cr;
	private PhoneContactsProvider contacts;
	private ServiceController<ContactsSyncAdapterService> service;
	private String me;

	@Before
	public void setUp() {
		TestSupport.reset();
		ServiceStub.start();
		contacts = PhoneContactsProvider.install();
		cr = app.getContentResolver();
		// the service's users: this phone's, and two whom its contacts list by phone and by e-mail
		me = "syncer" + (++users);
		Accounts.add(me, "secret", me + "@example.com", "Sam Syncer");
		// The phone number and the second user are set up only when this add returns non-null. The
		// stored number "+1 555 0002" is written differently from the contact's "+15550002", yet
		// the test expects that contact to be matched.
		if (Accounts.add("bstone", "secret", "bstone@example.com", "Bob Stone") != null) {
			Accounts.get("bstone").phone = "+1 555 0002";
			Accounts.get("bstone").phoneVerified = true;
			Accounts.add("cwu", "secret", "carol@example.com", "Carol Wu");
		}
		// signed in the way SigningIn leaves it
		QikPreferences.setDeviceId(ServiceStub.signIn(me));
		QikPreferences.setUsername(me);
		// Creates the Android account for the signed-in user, the account that syncBySystem's
		// startSync names.
		AuthUtil.getAccountManager().createAndroidAccount(me, null);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(intent.getIntExtra("progress", -1));
			}
		}, new IntentFilter(ContactsSyncAdapterService.BROADCAST_SYNC));
		PhoneContactsProvider.addContact(cr, "Ann Lee", "+15550001", null);
		PhoneContactsProvider.addContact(cr, "Bob Stone", "+15550002", null);
		// This contact has only an e-mail, which matches the second service user's address.
		PhoneContactsProvider.addContact(cr, "Carol Wu", null, "carol@example.com");
	}

	@Test
	public void syncSendsNumbersAndEmailsAndFilesTheServicesUsers() {
		syncBySystem();
		awaitSyncEnd();
		// Sorted, so all three entries appear: the first contact's number is sent too, but no
		// service user has it, so it gets no app row.
		assertEquals(Arrays.asList("email carol@example.com", "phone_number +15550001", "phone_number +15550002"), sent());
		assertEquals(Arrays.asList("Bob Stone:bstone", "Carol Wu:cwu"), appUsers());

		// nothing changed on the phone: the next sync sends nothing
		String list = ContactLists.of(me).get(0).id;
		syncBySystem();
		awaitSyncEnd();
		assertEquals(list, ContactLists.of(me).get(0).id);
		assertEquals(Arrays.asList("Bob Stone:bstone", "Carol Wu:cwu"), appUsers());
	}

	@Test
	public void pauseResumeAndStopActOnTheRunningSync() {
		// paused while it reads the phone's contacts: it stops before sending them
		contacts.hold();
		ContactsSyncAdapterService.actionStartSync(app, false);
		deliverStartedService();
		await(() -> contacts.isHolding(ContactsSyncThread.class.getSimpleName()));
		// The pause is delivered while the thread is blocked. After release it stops before
		// sending, so the stub holds no list.
		ContactsSyncAdapterService.actionPauseSync(app);
		deliverStartedService();
		contacts.release();
		awaitSyncEnd();
		assertTrue(ContactLists.of(me).isEmpty());

		// resumed, it goes on from there to the end
		ContactsSyncAdapterService.actionResumeSync(app);
		deliverStartedService();
		awaitSyncEnd();
		assertEquals(3, sent().size());
		assertEquals(Arrays.asList("Bob Stone:bstone", "Carol Wu:cwu"), appUsers());

		// stopped, a forced sync of a new contact sends nothing
		PhoneContactsProvider.addContact(cr, "Dan Fox", "+15550009", null);
		contacts.hold();
		ContactsSyncAdapterService.actionStartSync(app, true);
		deliverStartedService();
		await(() -> contacts.isHolding(ContactsSyncThread.class.getSimpleName()));
		ContactsSyncAdapterService.actionStopSync(app);
		deliverStartedService();
		contacts.release();
		awaitSyncEnd();
		assertEquals(3, sent().size());
	}

	/**
	 * What the system's SyncManager does: it finds the sync adapter the manifest declares, binds
	 * it and starts a sync of the contacts for the app's account.
	 */
	private void syncBySystem() {
		// The sync adapter action, limited to this app's package, must resolve to exactly the
		// declared service with its sync_contacts metadata.
		Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
		List<ResolveInfo> adapters = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
		assertEquals(1, adapters.size());
		assertEquals(ContactsSyncAdapterService.class.getName(), adapters.get(0).serviceInfo.name);
		assertEquals(R.xml.sync_contacts, adapters.get(0).serviceInfo.metaData.getInt("android.content.SyncAdapter"));
		// the adapter takes calls from the system only
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		try {
			ISyncAdapter.Stub.asInterface(service().get().onBind(bind)).startSync(null, ContactsContract.AUTHORITY,
					new Account(me, QikUtil.getAccountType()), new Bundle());
		} catch (RemoteException e) {
			throw new AssertionError(e);
		} finally {
			// Reset in finally, so later binder calls do not keep the system uid.
			ShadowBinder.reset();
		}
		// startSync only makes the app start the service; the command is delivered here.
		deliverStartedService();
	}

	private ServiceController<ContactsSyncAdapterService> service() {
		// Built lazily and then kept, so every sync in a test talks to one service instance.
		if (service == null) {
			service = Robolectric.buildService(ContactsSyncAdapterService.class).create();
		}
		return service;
	}

	/**
	 * Hands the intent the app started the sync service with to the running service. The service
	 * starts a sync thread, then interrupts it with the action; a thread already past its state's
	 * step ends without it. The thread first drops to the lowest priority, which on a phone lets the
	 * service go first; Robolectric has no priorities, so the thread waits at that call's lock.
	 */
	private void deliverStartedService() {
		// A one-element array lets the lambda store the started intent for use after the wait.
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(ContactsSyncAdapterService.class.getName(), started[0].getComponent().getClassName());
		synchronized (ReflectionHelpers.getStaticField(ShadowProcess.class, "threadPrioritiesLock")) {
			service().withIntent(started[0]).startCommand(0, 1);
		}
	}

	/** Waits until the sync thread has ended with the progress broadcast at 100. */
	private void awaitSyncEnd() {
		// Needs both the thread gone and a 100 seen. The last value must be 100, and clearing
		// leaves the list empty for the next sync.
		await(() -> !syncThreadAlive() && progress.contains(100));
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		progress.clear();
	}

	/** The entries of the contact list the service holds for this phone's user. */
	private List<String> sent() {
		List<String> entries = new ArrayList<String>();
		JSONArray list = ContactLists.of(me).get(0).contacts;
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.optJSONObject(i);
			// Each entry is labelled by its first key found, in the order email, phone_number,
			// username. For example an entry with a phone number gives "phone_number +15550001".
			String kind = entry.has("email") ? "email" : entry.has("phone_number") ? "phone_number" : "username";
			entries.add(kind + " " + entry.optString(kind));
		}
		// Sorting makes the comparison independent of the order in which the sync sent the
		// entries.
		Collections.sort(entries);
		return entries;
	}

	private static boolean syncThreadAlive() {
		return Waiting.threadRuns(ContactsSyncThread.class.getSimpleName());
	}

	private static void await(BooleanSupplier done) {
		// Fails once 20 s pass. The final idle runs what was posted just before the condition
		// became true, such as the last progress broadcast.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			ContactsScreenTest.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Display name and user name of the contacts with the app's IM row, filed under the app's account. */
	private List<String> appUsers() {
		// Selects IM rows of the app's custom protocol (the data6 column) under the signed-in
		// user's account of the app's type, ordered by display name, and returns "name:username"
		// strings.
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.DISPLAY_NAME, Im.DATA },
				"mimetype = ? AND data6 = ? AND account_name = ? AND account_type = ?",
				new String[] { Im.CONTENT_ITEM_TYPE, "com.obnetra.android.protocol", me, QikUtil.getAccountType() },
				"display_name");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(0) + ":" + c.getString(1));
		}
		c.close();
		return rows;
	}
}
