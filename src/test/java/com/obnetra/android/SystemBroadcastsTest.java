/*
 * Sends the system broadcasts the app's receivers handle, then checks their effects. It covers
 * which services boot starts, sign-off when the account disappears, what a package upgrade
 * rebuilds, the toasts for SMS delivery results and the update notification from NetworkService.
 * Every send is followed by idling the main looper, because Robolectric delivers broadcasts there
 * and nothing shows up before it runs. nextStartedService removes one started-service intent per
 * call, so consecutive calls read the services in the order they were started.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.StatusUpdates;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.obnetra.android.contacts.AuthUtil;
import com.obnetra.android.contacts.PhoneContactsProvider;
import com.obnetra.android.database.DB;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the system broadcasts the app receives, and the update-available notice. */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastsTest {

	private QikApp app;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = QikApp.context();
	}

	private void signIn() {
		QikPreferences.setUsername("alice");
		QikPreferences.setDeviceId("device-1");
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		// Returns null when nothing was started, so assertNull can show that no service started at
		// all.
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void bootStartsTheEngineAndTheUploaderOnlyForASignedInUser() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Signed off, boot starts no service.
		assertNull(nextStartedService());

		signIn();
		// With a user signed in and one stream stored and marked requested, boot starts the engine
		// first and then NetworkService, in that order.
		DB.getInstance().setStreamRequested(DB.getInstance().insertStream("/sdcard/Qik/1.mp4"), true);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(QikEngineService.class.getName(), nextStartedService());
		assertEquals(NetworkService.class.getName(), nextStartedService());
	}

	@Test
	public void removingTheAccountOfASignedInUserSignsOff() {
		PhoneContactsProvider.install();
		signIn();
		// The app's Android account exists before the broadcast, so the receiver finds it: no
		// toast, and the user stays signed in.
		AuthUtil.getAccountManager().createAndroidAccount("alice", null);
		broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		assertNull(ShadowToast.getLatestToast());
		assertTrue(QikUtil.isSignedIn());

		// The account is removed by its name and the app's account type; sign-off completes later,
		// so the test waits instead of asserting at once.
		AccountManager.get(app).removeAccountExplicitly(new Account("alice", QikUtil.getAccountType()));
		broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		Waiting.until("signed off", () -> !QikUtil.isSignedIn());
	}

	@Test
	public void upgradeRecreatesTheAccountAndResetsTheStatusLabel() {
		PhoneContactsProvider.install();
		// a status the app left on a contact, and one another app left
		ContentValues status = new ContentValues();
		// The same ContentValues is reused: the second insert keeps STATUS and changes only
		// DATA_ID and the package.
		status.put(StatusUpdates.DATA_ID, 1);
		status.put(StatusUpdates.STATUS, "on a call");
		status.put(StatusUpdates.STATUS_RES_PACKAGE, app.getPackageName());
		app.getContentResolver().insert(StatusUpdates.CONTENT_URI, status);
		status.put(StatusUpdates.DATA_ID, 2);
		status.put(StatusUpdates.STATUS_RES_PACKAGE, "com.example.chat");
		app.getContentResolver().insert(StatusUpdates.CONTENT_URI, status);
		signIn();
		broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

		assertTrue(AuthUtil.getAccountManager().hasQikAccount());
		assertEquals("alice", AuthUtil.getAccountManager().getQikAccount().name);
		Cursor c = app.getContentResolver().query(StatusUpdates.CONTENT_URI, new String[] { StatusUpdates.STATUS,
				StatusUpdates.STATUS_LABEL, StatusUpdates.STATUS_ICON }, null, null, StatusUpdates.DATA_ID);
		c.moveToFirst();
		// The app's own status is cleared and given the app's name and icon as label and icon,
		// while the other app's row keeps its status and gets no label.
		assertTrue(c.isNull(0));
		assertEquals(R.string.app_name, c.getInt(1));
		assertEquals(R.drawable.icon, c.getInt(2));
		c.moveToNext();
		assertEquals("on a call", c.getString(0));
		assertTrue(c.isNull(1));
		c.close();
	}

	@Test
	public void deliveryReportToastsTheResultOfEachMessage() {
		Intent report = new Intent().setComponent(new ComponentName(app, DeliveryReportReceiver.class));
		// The initial result code plays the SMS send result the receiver reads: RESULT_OK toasts
		// success briefly, and a generic failure toasts the error for longer.
		app.sendOrderedBroadcast(report, null, null, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.srv_successfully_shared_by_sms), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

		app.sendOrderedBroadcast(report, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.qtn_qik_share_error_by_SMS), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void aNewerVersionIsAnnouncedOncePerRun() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<NetworkService> controller = Robolectric.buildService(NetworkService.class).create();
		NetworkService service = controller.get();

		// Offering the client's current version posts nothing; only a newer version posts a
		// notification.
		service.onUpdateAvailable("", QikUtil.getClientVersion(), false);
		assertEquals(0, shadowOf(notifications).size());

		service.onUpdateAvailable("", "99.0", false);
		assertEquals(1, shadowOf(notifications).size());
		// The notification is found by the id R.string.update_new_version, and its content intent
		// must open the market URI for the package.
		Intent open = shadowOf(shadowOf(notifications).getNotification(R.string.update_new_version).contentIntent)
				.getSavedIntent();
		assertEquals(Uri.parse("market://details?id=com.obnetra.android"), open.getData());

		notifications.cancelAll();
		// Even after the notification is cleared, a still newer version posts nothing, so this
		// service instance announces an update only once.
		service.onUpdateAvailable("", "99.1", false);
		assertEquals(0, shadowOf(notifications).size());
		controller.destroy();
	}

}
