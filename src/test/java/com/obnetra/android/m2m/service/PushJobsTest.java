/*
 * Drives the app under Robolectric against the stub push server over real sockets, and checks what
 * the engine service does with its push connection: the connect handshake, ping replies,
 * reconnecting, confirming calls, storing shared video mail, and subscribing to presence. Started
 * services are not run on their own here, so runServices acts as the system. It drains the intents
 * the app started, creates QikEngineService or ContactsSyncAdapterService on the first one, and
 * hands every intent to the same instance kept in the services map. awaitConnection fires the
 * host-resolving alarm, then polls runServices until the server logs a connect. tearDown destroys
 * every instance the map collected.
 */
package com.obnetra.android.m2m.service;

import static com.obnetra.android.AppFlow.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.StatusUpdates;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.AppFlow;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.SigningIn;
import com.obnetra.android.TestSupport;
import com.obnetra.android.Waiting;
import com.obnetra.android.contacts.ContactsScreenTest;
import com.obnetra.android.contacts.ContactsSyncAdapterService;
import com.obnetra.android.contacts.PhoneContactsProvider;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Message;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.m2m.activity.InCallScreen;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.m2m.activity.VideoMail;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.ContactLists;
import com.obnetra.stub.Mail;
import com.obnetra.stub.PushServer;
import com.obnetra.stub.ServiceStub;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The push connection QikEngineService keeps to the service stand-in's push server over real
 * sockets, and what arrives through it: keep-alive, presence, incoming calls and new video mail.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	/**
	 * Action of the alarm intent that ends the presence subscription; the tests find that alarm by
	 * this action, not by its time or request code.
	 */
	private static final String DO_UNSUBSCRIBE = "com.obnetra.android.do.unsubscribe.presence";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The services the app started, by class name. */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Start ids passed to startCommand; they count up across all services in one test, so no two
	 * starts share an id.
	 */
	private int startId;

	@Before
	public void setUp() {
		TestSupport.reset();
		AppFlow.onWifi();
	}

	@After
	public void tearDown() {
		// Only services built by runServices are in the map; a started service of any other class
		// is never created, so it needs no teardown.
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	@Test
	public void afterSignInTheServiceConnectsAnswersPingsAndReconnects() throws Exception {
		// signInAndConnect returns only once the server has logged a connect command, so
		// received("connect") has an entry 0 here.
		PushServer.Connection connection = signInAndConnect("kim");
		assertEquals(QikUtil.getDeviceId(), connection.deviceId);
		// The flags the client sends in its connect command are compared as JSON text, so their
		// order matters.
		assertEquals("[\"notification-response\",\"resend-notifications\",\"sharing-notifications\"]",
				connection.received("connect").get(0).getJSONArray("flags").toString());
		// A positive resolve time shows that the push hosts were resolved on the way to this
		// connection.
		assertTrue("hosts resolve time", QikPreferences.getHostsResolveTime() > 0);

		PushServer.sendPing("kim");
		// The reply travels back over the socket on another thread, so the test polls until
		// exactly one ping is logged on this connection.
		await("the ping", () -> connection.received("ping").size() == 1);

		// The server drops the socket; the service must open a new one without any help from the
		// test.
		PushServer.disconnect("kim", 1);
		// A reconnect is a different Connection object that has itself sent one connect; the
		// identity check tells it apart from the dropped one.
		await("the reconnect", () -> {
			PushServer.Connection now = PushServer.connection("kim");
			return now != connection && now != null && now.received("connect").size() == 1;
		});
	}

	@Test
	public void aCallFromAnotherUserIsConfirmedAndRings() {
		// The caller's account; its display name is what the ringing screen must show.
		Accounts.add("ola", "olapass7", null, "Ola Berg");
		// sign-in ends on the home screen, which starts the service
		AppFlow.next(signIn("ned"));
		awaitConnection("ned");
		// call returns the conversation id that both the server confirmation and the ringing
		// intent are keyed by.
		String convId = PushServer.call("ola", "ned");
		// The service confirms the call to the server first, then opens the call session; the two
		// awaits check them in that order.
		await("notification_response", () -> PushServer.confirmed(convId));
		await("the call session", () -> VideoCallSession.isCurrentSession(convId));
		// Idling the main looper runs the session's posted start of InCallScreen before the test
		// reads the next started activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent ringing = shadowOf(QikApp.context()).getNextStartedActivity();
		assertEquals(InCallScreen.class.getName(), ringing.getComponent().getClassName());
		assertEquals(convId, ringing.getStringExtra("conversation_id"));
		assertEquals("Ola Berg", ringing.getStringExtra("display_name"));
	}

	@Test
	public void aVideoSharedToTheUserLandsInTheInboxWithANotification() throws Exception {
		// The sender's account; its display name becomes the inbox message's sender.
		Accounts.add("rob", "robpass7", null, "Rob Vance");
		// the phone has room for the message
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 5000, 5000);
		// A list that accepts adds from the receiver while the await lambda reads its size.
		List<Intent> inboxUpdates = new CopyOnWriteArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				inboxUpdates.add(intent);
			}
		}, new IntentFilter(QikEngineService.INTENT_INBOX_UPDATE));
		signInAndConnect("pia");
		// connected, the service fetches the timeline: the inbox is empty
		await("the timeline fetch", () -> inboxUpdates.size() == 1);

		// The share is pushed to pia's connection; a second inbox broadcast means the message has
		// been stored.
		Mail.share("rob", "pia", "Hello Pia", System.currentTimeMillis());
		await("the inbox update", () -> inboxUpdates.size() == 2);
		Message[] inbox = DB.getInstance().getInboxMessages(0);
		assertEquals(1, inbox.length);
		assertEquals("Hello Pia", inbox[0].title);
		assertEquals("Rob Vance", inbox[0].sender);
		// The posted notification repeats the message title and sender, and its content intent
		// opens VideoMail with the inbox action.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(3);
		assertEquals("Hello Pia", shadowOf(notification).getContentTitle());
		assertEquals("Rob Vance", shadowOf(notification).getContentText());
		Intent inboxScreen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(VideoMail.class.getName(), inboxScreen.getComponent().getClassName());
		assertEquals("com.obnetra.android.intent.SHOW_INBOX", inboxScreen.getAction());
	}

	@Test
	public void theContactsScreenSubscribesToPresenceAndShowsWhoIsOnline() throws Exception {
		// Two accounts with verified phones whose numbers match, in compact form, the address-book
		// entries added below.
		for (String[] user : new String[][] { { "max", "Max Low", "+1 555 0107" }, { "noa", "Noa Hill", "+1 555 0108" } }) {
			Accounts.add(user[0], "secret", null, user[1]).phone = user[2];
			Accounts.get(user[0]).phoneVerified = true;
		}
		// max's phone is connected to the push server
		ServiceStub.start();
		// A raw socket plays max's phone: it sends one connect JSON with the device id that
		// ServiceStub.signIn returned, and no app code is involved.
		Socket max = new Socket("127.0.0.1", PushServer.port());
		max.getOutputStream().write(("{\"command\":\"connect\",\"device_id\":\"" + ServiceStub.signIn("max") + "\"}")
				.getBytes(StandardCharsets.UTF_8));
		await("max online", () -> PushServer.connection("max") != null);
		signIn("lia");
		ContentResolver cr = app.getContentResolver();
		PhoneContactsProvider.addContact(cr, "Max Low", "+15550107", null);
		PhoneContactsProvider.addContact(cr, "Noa Hill", "+15550108", null);
		// The sync runs only once runServices delivers its start intent, which is why the await
		// below calls runServices on every poll.
		ContactsSyncAdapterService.actionStartSync(app, true);
		await("the contacts sync", () -> {
			runServices();
			// The server must hold one entry for lia and the sync thread must have ended, so the
			// contacts are stored before the screen opens.
			return ContactLists.of("lia").size() == 1 && !Waiting.threadRuns("ContactsSyncThread");
		});

		// the contacts screen starts the service, which connects and subscribes
		ActivityController<M2MContacts> screen = ContactsScreenTest.open(new Intent(app, M2MContacts.class));
		PushServer.Connection lia = awaitConnection("lia");
		await("the subscription", () -> lia.subscribed);
		ListView list = (ListView) screen.get().getCurrentActivity().findViewById(R.id.contactList_list);
		// presenceIcons sorts its rows, so the expected text is in name order whatever the adapter
		// order is.
		await("max shown online", () -> presenceIcons(list).equals("Max Low online, Noa Hill offline"));

		// max's phone goes off: his IM row in the contacts provider turns offline
		max.close();
		await("max offline", () -> {
			// Reads the presence of the IM data row whose handle is "max", the row the service
			// updates from push presence.
			try (Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.PRESENCE }, Data.MIMETYPE + " = ? AND " + Im.DATA
					+ " = ?", new String[] { Im.CONTENT_ITEM_TYPE, "max" }, null)) {
				return c.moveToFirst() && c.getInt(0) == StatusUpdates.OFFLINE;
			}
		});

		// leaving the screen unsubscribes through an alarm 30 s later
		long left = System.currentTimeMillis();
		screen.pause();
		// Pausing queues a service start; the alarm is set only after runServices delivers it.
		runServices();
		ShadowAlarmManager.ScheduledAlarm unsubscribe = alarm(DO_UNSUBSCRIBE);
		assertEquals(30, (unsubscribe.getTriggerAtMs() - left) / 1000);
		// Until the alarm fires, the subscription stays in place.
		assertTrue(lia.subscribed);
		// fire delivers the alarm's intent to the service, which then unsubscribes on the server.
		fire(unsubscribe);
		await("the unsubscription", () -> !lia.subscribed);
	}

	@Test
	public void returningToTheContactsScreenWithin30sKeepsTheSubscription() {
		// Resuming within the delay must cancel the pending unsubscribe alarm. alarm() throws if
		// the pause did not set it, and the final assert checks that it is gone after the resume.
		signIn("uma");
		ActivityController<M2MContacts> screen = ContactsScreenTest.open(new Intent(app, M2MContacts.class));
		// The first delivered start creates the engine service for this test.
		runServices();
		screen.pause();
		runServices();
		alarm(DO_UNSUBSCRIBE);
		screen.resume();
		runServices();
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.noneMatch(a -> DO_UNSUBSCRIBE.equals(shadowOf(a.operation).getSavedIntent().getAction())));
	}

	/** The list's rows as "name online/offline", by the presence icon each shows. */
	private static String presenceIcons(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time, so no recycled
			// view carries an old icon.
			View row = list.getAdapter().getView(i, null, list);
			ImageView icon = (ImageView) row.findViewById(R.id.contactItem_videoChat);
			// A row with a hidden icon gets no suffix; a visible icon's drawable resource picks "
			// online" or " offline".
			rows.add(((TextView) row.findViewById(R.id.contactItem_displayName)).getText() + (icon.getVisibility() != View.VISIBLE ? ""
					: shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.m2m_list_video_presence_icon_online
							? " online" : " offline"));
		}
		Collections.sort(rows);
		return String.join(", ", rows);
	}

	/**
	 * Signs the user in through the app, then boots the phone: BootReceiver starts the engine
	 * service, which resolves the push hosts and connects. Returns the connection.
	 */
	private PushServer.Connection signInAndConnect(String username) {
		signIn(username);
		// The boot broadcast reaches the app's boot receiver, which queues the engine service
		// start that awaitConnection delivers.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		return awaitConnection(username);
	}

	private static SigningIn signIn(String username) {
		// The password is the username plus "pass7", used both for the account and for the sign-in
		// form.
		Accounts.add(username, username + "pass7", null, username);
		SigningIn signingIn = AppFlow.signIn(AppFlow.welcome(), username, username + "pass7");
		// The sign-in screen finishing marks that sign-in completed.
		await("sign-in", signingIn::isFinishing);
		return signingIn;
	}

	private PushServer.Connection awaitConnection(String username) {
		// Delivers pending starts first, so the service has set its alarms before alarm() looks;
		// alarm() throws if none matches.
		runServices();
		// the daily alarm that resolves the push hosts is due at once
		fire(alarm("com.obnetra.android.keepalive.HTTP"));
		await("the push connection", () -> {
			runServices();
			// An accepted socket is not enough: the connection must also have sent its connect
			// command.
			return PushServer.connection(username) != null
					&& !PushServer.connection(username).received("connect").isEmpty();
		});
		return PushServer.connection(username);
	}

	/** The alarm set for QikEngineService with this action. */
	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Scans every alarm scheduled with the system and returns the first whose pending intent
		// carries this action.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm " + action);
	}

	/** The alarm goes off: the system starts the service with its intent. */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		// fireAlarm sends the alarm's pending intent, which queues a service start; runServices
		// then delivers it.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		runServices();
	}

	/**
	 * What the system does for the push and the contacts sync services: every intent the app
	 * started them with reaches them, the first one creating them.
	 */
	private void runServices() {
		// Idling first runs posted work that may itself start services, so those intents are
		// queued before the drain.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Intents for any other service are removed from the queue and dropped.
			Class<? extends Service> type = QikEngineService.class.getName().equals(intent.getComponent().getClassName())
					? QikEngineService.class
					: ContactsSyncAdapterService.class.getName().equals(intent.getComponent().getClassName())
							? ContactsSyncAdapterService.class : null;
			if (type != null) {
				// An effectively final copy for the lambda; it only matters on the first start,
				// which creates the service.
				Intent first = intent;
				// Keyed by class name, so each service class has one instance for the whole test;
				// create() takes the first intent, and startCommand is still called with every
				// intent, the first included.
				services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type, first).create())
						.withIntent(intent).startCommand(0, ++startId);
			}
		}
	}
}
