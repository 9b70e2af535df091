package com.obnetra.android.m2m.service;

import static com.obnetra.android.AppFlow.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obnetra.android.AppFlow;
import com.obnetra.android.QikApp;
import com.obnetra.android.SigningIn;
import com.obnetra.android.TestSupport;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.m2m.activity.InCallScreen;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The push connection QikEngineService keeps to the service stand-in's push server over real
 * sockets, and what arrives through it: keep-alive, presence, incoming calls and new video mail.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<QikEngineService> engine;
	private int startId;

	@Before
	public void setUp() {
		TestSupport.reset();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		if (engine != null) {
			engine.destroy();
		}
	}

	@Test
	public void afterSignInTheServiceConnectsAnswersPingsAndReconnects() throws Exception {
		PushServer.Connection connection = signInAndConnect("kim");
		assertEquals(QikUtil.getDeviceId(), connection.deviceId);
		assertEquals("[\"notification-response\",\"resend-notifications\",\"sharing-notifications\"]",
				connection.received("connect").get(0).getJSONArray("flags").toString());
		assertTrue("hosts resolve time", QikPreferences.getHostsResolveTime() > 0);

		PushServer.sendPing("kim");
		await("the ping", () -> connection.received("ping").size() == 1);

		PushServer.disconnect("kim", 1);
		await("the reconnect", () -> PushServer.connection("kim") != null
				&& PushServer.connection("kim").received("connect").size() == 1);
		assertNotSame(connection, PushServer.connection("kim"));
	}

	@Test
	public void aCallFromAnotherUserIsConfirmedAndRings() {
		Accounts.add("ola", "olapass7", null, "Ola Berg");
		signInAndConnect("ned");
		String convId = PushServer.call("ola", "ned");
		await("notification_response", () -> PushServer.confirmed(convId));
		await("the call session", () -> VideoCallSession.isCurrentSession(convId));
		shadowOf(Looper.getMainLooper()).idle();
		Intent ringing = shadowOf(QikApp.context()).getNextStartedActivity();
		assertEquals(InCallScreen.class.getName(), ringing.getComponent().getClassName());
		assertEquals(convId, ringing.getStringExtra("conversation_id"));
		assertEquals("Ola Berg", ringing.getStringExtra("display_name"));
	}

	/**
	 * Signs the user in through the app, then boots the phone: BootReceiver starts the engine
	 * service, which resolves the push hosts and connects. Returns the connection.
	 */
	private PushServer.Connection signInAndConnect(String username) {
		Accounts.add(username, username + "pass7", null, username);
		SigningIn signingIn = AppFlow.signIn(AppFlow.welcome(), username, username + "pass7");
		await("sign-in", signingIn::isFinishing);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		await("the push connection", () -> {
			runEngine();
			return PushServer.connection(username) != null
					&& !PushServer.connection(username).received("connect").isEmpty();
		});
		return PushServer.connection(username);
	}

	/**
	 * What the system does for QikEngineService: its alarms that are due fire, and every intent the
	 * app started it with reaches it, the first one creating it.
	 */
	private void runEngine() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
				alarms.fireAlarm(alarm);
			}
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (QikEngineService.class.getName().equals(intent.getComponent().getClassName())) {
				if (engine == null) {
					engine = Robolectric.buildService(QikEngineService.class, intent).create();
				}
				engine.withIntent(intent).startCommand(0, ++startId);
			}
		}
	}
}
