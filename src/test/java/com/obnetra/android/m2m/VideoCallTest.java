/*
 * Exercises video calls under Robolectric, both outgoing from the contacts screen and incoming as
 * if pushed. setUp leaves the preferences of a signed-in user on Wi-Fi. The helpers open contacts,
 * place or receive a call and idle the main looper after each step so posted work runs. Tests then
 * play the peer by calling QikEngine's callbacks or VideoCallSession.onIncomingCall directly.
 * Activities are not launched by the framework, so each screen is built from the intent the
 * previous one started. VideoCallSession keeps the current conversation in static state that the
 * tests read between steps. Finished calls are checked in the call log and in the BI CDR table.
 */
package com.obnetra.android.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obnetra.android.AppFlow;
import com.obnetra.android.CallLogProvider;
import com.obnetra.android.Compose;
import com.obnetra.android.DialpadActivity;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.TestSupport;
import com.obnetra.android.Waiting;
import com.obnetra.android.contacts.PhoneContactsProvider;
import com.obnetra.android.m2m.activity.InCallScreen;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.m2m.activity.Main;
import com.obnetra.android.m2m.activity.OutCallScreen;
import com.obnetra.android.m2m.activity.UserNotAvailableActivity;
import com.obnetra.android.m2m.activity.VideoChatSummary;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.metrics.BIEventDatabase;
import com.obnetra.android.metrics.cdr.CallFinishReasons;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.premium.PremiumStatusStorage;
import com.obnetra.android.ui.controls.SlidingTab;
import com.obnetra.android.ui.dialogs.DialogAction;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.utilities.NotificationConstants;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.qikky.M2MSignalingError;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.QikEngineLockManager;
import com.obnetra.stub.Participants;
import com.obnetra.stub.ServiceStub;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Set;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Video calls placed from the contacts screen and received from the push server, with the native
 * engine stand-in (stubs/engine) loaded. The remote peer is played here through the callbacks the
 * engine calls on QikEngine.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

	/**
	 * The conversation id used by receiveCall; callLog and biFinishReason find that call's rows by
	 * it.
	 */
	private static final String IN_CONV = "wifi-incoming-1";

	@Before
	public void setUp() {
		TestSupport.reset();
		// what SignIn and SigningIn leave behind
		QikPreferences.setUsername("alice");
		QikPreferences.setPassword("secret");
		QikPreferences.setDeviceId("device-alice");
		QikPreferences.setFullName("Alice");
		// Puts the app on Wi-Fi.
		AppFlow.onWifi();
		PhoneContactsProvider.install();
		// the ring sounds play
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void outgoingCallIsAnsweredAndEnded() {
		ActivityController<M2MContacts> contacts = openContacts();
		ActivityController<OutCallScreen> out = placeCall(contacts, "Bob", "bob");
		String convId = VideoCallSession.getCurrentConversationId();
		assertNotNull(convId);
		// Reads the private ringtonePlayer and then its player field by reflection. The 3000 ms
		// media info set up in setUp is what lets the ring-back play.
		assertTrue("ring-back", ((MediaPlayer) ReflectionHelpers.getField(ReflectionHelpers.getField(out.get(), "ringtonePlayer"), "player")).isPlaying());
		// A fresh lock manager's clean() returns false while the call holds the engine.
		assertFalse("the engine is locked", new QikEngineLockManager(QikApp.context(), null).clean());

		// the peer answers
		QikEngine.getInstance().onConversationUpdate(convId, QikEngine.CALL_STATE_ACCEPTED, QikEngine.CONV_STATE_GOING,
				null, 0x27, 0, "bob", "Bob", 0x27, null, 0, null);
		// Runs the work the callback posted to the main looper.
		idle();
		// Acceptance moves the call to Main and finishes OutCallScreen.
		Intent mainIntent = shadowOf(out.get()).getNextStartedActivity();
		assertEquals(Main.class.getName(), mainIntent.getComponent().getClassName());
		assertTrue(out.get().isFinishing());
		// The order mirrors a real screen switch: the old screen pauses, Main is created and
		// resumed, and only then is the old screen stopped and destroyed.
		out.pause();
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, mainIntent).setup();
		out.stop().destroy();
		// the engine's report of the peer's audio reaches the call screen: the call outlives
		// Main's 20 s check for audio
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertFalse(main.get().isFinishing());

		// in the background the status bar shows the ongoing call
		NotificationManager nm = (NotificationManager) QikApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Pausing Main posts the ongoing-call notification, and resuming removes it.
		main.pause();
		assertNotNull(shadowOf(nm).getNotification(NotificationConstants.VIDEO_CALL_ID));
		main.stop().restart().resume();
		assertNull(shadowOf(nm).getNotification(NotificationConstants.VIDEO_CALL_ID));
		// networkListeners counts entries that point to this screen's listener. After a stop and
		// restart the count must still be 1, so resuming adds no duplicate.
		assertEquals("started again, the screen listens once", 1, networkListeners(main.get()));

		View end = main.get().findViewById(R.id.end_button_call);
		assertTrue(end.isShown());
		end.performClick();
		idle();
		Intent summary = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(VideoChatSummary.class.getName(), summary.getComponent().getClassName());
		assertTrue(main.get().isFinishing());
		// The helper leaves the cursor on the call's row, and the caller closes it.
		Cursor c = callLog(convId);
		assertEquals("bob", c.getString(c.getColumnIndex(CallLogProvider.QIK_ID)));
		assertEquals(CallLogProvider.TYPE_OUTGOING, c.getInt(c.getColumnIndex(CallLogProvider.CALL_TYPE)));
		// A non-null duration marks the call as finished.
		assertFalse("finished", c.isNull(c.getColumnIndex(CallLogProvider.CALL_DURATION)));
		c.close();
		// The BI record ends with the user-hangup reason.
		assertEquals(CallFinishReasons.CANCEL_REASON_USER_HANGUP, biFinishReason(convId));

		// back from the summary, the contacts screen subscribes to presence and places a second call;
		// the engine holds no listener of the call screen it closed
		main.pause().stop().destroy();
		// After destroy, the engine holds no entry pointing to Main's listener.
		assertEquals(0, networkListeners(main.get()));
		// Pressing back on the summary returns to contacts.
		Robolectric.buildActivity(VideoChatSummary.class, summary).setup().get().onBackPressed();
		contacts.restart().resume();
		// Started services are not run by Robolectric, so the engine service is built and fed each
		// queued start intent in turn until the queue is empty.
		ServiceStub.start();
		ServiceController<QikEngineService> engine = Robolectric.buildService(QikEngineService.class).create();
		for (Intent intent; (intent = shadowOf(QikApp.context()).getNextStartedService()) != null;) {
			engine.withIntent(intent).startCommand(0, 1);
		}
		placeCall(contacts, "Carol", "carol");
		// The second call gets a new conversation id.
		assertNotEquals(convId, VideoCallSession.getCurrentConversationId());
		engine.destroy();
	}

	@Test
	public void callsThatCannotBeMadeShowTheirDialog() {
		M2MContacts screen = openContacts().get();
		// The username in setUp is lower case, so calling "ALICE" shows that the self-call check
		// ignores case.
		screen.makeCall(contact("Me", "ALICE"));
		assertEquals(Dialogs.CALL_YOURSELF.id, (int) shadowOf(screen).getLastShownDialogId());
		// A contact with no qikId has nothing to call.
		screen.makeCall(contact("Nobody", null));
		assertEquals(Dialogs.NO_COMMUNICATION_FIELDS.id, (int) shadowOf(screen).getLastShownDialogId());

		// airplane mode takes the engine offline: the screen shows it is connecting
		QikApp.context().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		idle();
		assertEquals(Dialogs.CALLING.id, (int) shadowOf(screen).getLastShownDialogId());
		screen.makeCall(contact("Bob", "bob"));
		// While offline, makeCall shows NOT_CONNECTED_TO_SERVER and starts no call screen.
		assertEquals(Dialogs.NOT_CONNECTED_TO_SERVER.id, (int) shadowOf(screen).getLastShownDialogId());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void peerNotFoundOrBusy() throws JSONException {
		ActivityController<OutCallScreen> out = placeCall("Bob", "bob");
		String convId = VideoCallSession.getCurrentConversationId();
		// The engine callback takes the error's ordinal, not the enum.
		QikEngine.getInstance().onM2MSignallingError(M2MSignalingError.USER_NOT_EXISTS.ordinal());
		idle();
		assertEquals(Dialogs.CALL_FAILED.id, (int) shadowOf(out.get()).getLastShownDialogId());
		assertFalse(VideoCallSession.hasCurrentSession());
		// The failed call's BI record ends with the user-not-exist reason.
		assertEquals(CallFinishReasons.ABORT_REASON_USER_NOT_EXIST, biFinishReason(convId));
		out.pause().stop().destroy();

		out = placeCall("Carol", "carol");
		convId = VideoCallSession.getCurrentConversationId();
		// A busy error followed by a declined and closed update sends the call to
		// UserNotAvailableActivity instead of a dialog.
		QikEngine.getInstance().onM2MSignallingError(M2MSignalingError.REMOTE_BUSY.ordinal());
		QikEngine.getInstance().onConversationUpdate(convId, QikEngine.CALL_STATE_DECLINED, QikEngine.CONV_STATE_CLOSED,
				null, 0x7, 0, "carol", "Carol", QikEngine.PARTY_STATE_DECLINED, null, 3, null);
		idle();
		Intent notAvailable = shadowOf(out.get()).getNextStartedActivity();
		assertEquals(UserNotAvailableActivity.class.getName(), notAvailable.getComponent().getClassName());
		assertTrue(out.get().isFinishing());
		assertFalse(VideoCallSession.hasCurrentSession());

		// video mail is premium: the screen offers the upgrade
		UserNotAvailableActivity screen = Robolectric.buildActivity(UserNotAvailableActivity.class, notAvailable).setup().get();
		// Without video mail among the capabilities, the text is the busy line and the upgrade
		// line joined by a newline.
		assertEquals(screen.getString(R.string.user_na_busy) + "\n" + screen.getString(R.string.user_na_upgrade),
				((TextView) screen.findViewById(R.id.textout)).getText().toString());
		screen.findViewById(R.id.enable_btn).performClick();
		Intent premium = shadowOf(screen).getNextStartedActivity();
		assertEquals(PremiumScreen.class.getName(), premium.getComponent().getClassName());
		assertEquals("vm.from_vc.rejected", premium.getStringExtra("entry_point"));

		// with video mail among the capabilities the service sent, it offers one
		PremiumStatusStorage.save(Capabilities.build("{\"video_mail\":true,\"camera_roll_usage\":true}"));
		screen = Robolectric.buildActivity(UserNotAvailableActivity.class, notAvailable).setup().get();
		screen.findViewById(R.id.btn_yes).performClick();
		Intent compose = shadowOf(screen).getNextStartedActivity();
		assertEquals(Compose.class.getName(), compose.getComponent().getClassName());
	}

	@Test
	public void incomingCallOnTheLockScreenIsAcceptedBySliding() {
		// Restricted input mode makes the keyguard locked. The screen then hides its button panel
		// and shows the slider.
		shadowOf((KeyguardManager) QikApp.context().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		InCallScreen screen = receiveCall().get();
		assertEquals(View.GONE, screen.findViewById(R.id.call_buttonsPanel).getVisibility());
		SlidingTab slider = (SlidingTab) screen.findViewById(R.id.incomingCallWidget);
		assertEquals(View.VISIBLE, slider.getVisibility());

		// drag the left (accept) handle across
		View handle = slider.getChildAt(4);
		// Presses one pixel inside the handle's left edge at its vertical centre, then drags to
		// the slider's full width.
		float y = (handle.getTop() + handle.getBottom()) / 2f;
		touch(slider, MotionEvent.ACTION_DOWN, handle.getLeft() + 1, y);
		touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth(), y);
		idle();
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		// Accepting makes the incoming conversation current and logs the call as incoming.
		assertTrue(VideoCallSession.isCurrentSession(IN_CONV));
		Cursor c = callLog(IN_CONV);
		assertEquals(CallLogProvider.TYPE_INCOMING, c.getInt(c.getColumnIndex(CallLogProvider.CALL_TYPE)));
		c.close();
	}

	@Test
	public void withAdvancedPrivacyAContactsCallRingsAndIsRejectedWithItsButtonAndAStrangersIsRefused() {
		// Turns on the advanced_privacy option from the privacy screen.
		Waiting.tap(AppFlow.launch(DialogAction.PRIVACY_INTENT), "advanced_privacy");
		// The saved number is formatted differently from the caller's +15550002, yet the caller is
		// still treated as a contact, so the call rings.
		PhoneContactsProvider.addContact(QikApp.context().getContentResolver(), "Bob", "+1 555-0002", null);
		ActivityController<InCallScreen> in = receiveCall();
		assertEquals(View.VISIBLE, in.get().findViewById(R.id.call_buttonsPanel).getVisibility());
		// The field name ringtoneManger is used as it stands in InCallScreen.
		assertTrue("ringing", ((MediaPlayer) ReflectionHelpers.getField(ReflectionHelpers.getField(in.get(), "ringtoneManger"), "player")).isPlaying());
		in.get().findViewById(R.id.btn_reject_call).performClick();
		assertTrue(in.get().isFinishing());
		in.pause().stop().destroy();
		// Idling after destroy lets the rejection finish before the session and logs are checked.
		idle();
		assertFalse(VideoCallSession.hasCurrentSession());
		Cursor c = callLog(IN_CONV);
		assertEquals(CallLogProvider.TYPE_REJECTED, c.getInt(c.getColumnIndex(CallLogProvider.CALL_TYPE)));
		c.close();
		assertEquals(CallFinishReasons.DECLINE_REASON_USER_DECLINE, biFinishReason(IN_CONV));

		// This caller's number is in no contact. With advanced privacy on, no screen starts, and
		// the service records cancel reason 5 for the token.
		VideoCallSession.onIncomingCall(QikApp.context(), "Eve", "token-eve", "wifi-incoming-2", "eve", "+15550009", "10.0.0.9", 5000);
		idle();
		assertNull("no ringing", shadowOf(QikApp.context()).getNextStartedActivity());
		assertEquals(Integer.valueOf(5), Participants.cancelReason("token-eve"));
	}

	@Test
	public void incomingCallDuringACallIsRejectedAsBusy() {
		// The engine service is started before the outgoing call.
		ServiceStub.start();
		placeCall("Carol", "carol");
		String ongoing = VideoCallSession.getCurrentConversationId();
		// A second call arrives while the first is still current.
		VideoCallSession.onIncomingCall(QikApp.context(), "Bob", "token-busy", IN_CONV, "bob", "+15550002", "10.0.0.2", 5000);
		idle();
		assertNull("no ringing", shadowOf(QikApp.context()).getNextStartedActivity());
		// The ongoing conversation stays current, the new one is cancelled with reason 3, logged
		// as missed, and shown as a missed-call notification.
		assertEquals(ongoing, VideoCallSession.getCurrentConversationId());
		assertEquals(Integer.valueOf(3), Participants.cancelReason("token-busy"));
		Cursor c = callLog(IN_CONV);
		assertEquals(CallLogProvider.TYPE_MISSED, c.getInt(c.getColumnIndex(CallLogProvider.CALL_TYPE)));
		c.close();
		NotificationManager nm = (NotificationManager) QikApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(NotificationConstants.QIK_MISSED_CALL));
	}

	/**
	 * Robolectric's TabHost starts no tab activities; the dial pad tab, which needs nothing to
	 * show, stands for the tab the contacts screen would have started.
	 */
	private static ActivityController<M2MContacts> openContacts() {
		// Built without setup, so the shadow can be given a current tab activity before onCreate
		// runs.
		ActivityController<M2MContacts> contacts = Robolectric.buildActivity(M2MContacts.class);
		((ShadowActivityGroup) Shadow.extract(contacts.get()))
				.setCurrentActivity(Robolectric.buildActivity(DialpadActivity.class).get());
		contacts.setup();
		// Lets the work posted during setup run before the caller uses the screen.
		idle();
		return contacts;
	}

	/**
	 * The two keys makeCall reads; a null qikId is kept as null.
	 */
	private static Bundle contact(String name, String qikId) {
		Bundle contact = new Bundle();
		contact.putString("contact", name);
		contact.putString("qikId", qikId);
		return contact;
	}

	/** Calls the contact from the contacts screen; returns the ringing call screen. */
	private static ActivityController<OutCallScreen> placeCall(String name, String qikId) {
		return placeCall(openContacts(), name, qikId);
	}

	/**
	 * Places the call, checks that it started OutCallScreen, and builds that screen from the
	 * intent. The contacts screen is paused and stopped as the system would when it is covered,
	 * which is why outgoingCallIsAnsweredAndEnded can restart it later.
	 */
	private static ActivityController<OutCallScreen> placeCall(ActivityController<M2MContacts> contacts, String name, String qikId) {
		contacts.get().makeCall(contact(name, qikId));
		Intent intent = shadowOf(contacts.get()).getNextStartedActivity();
		assertEquals(OutCallScreen.class.getName(), intent.getComponent().getClassName());
		contacts.pause().stop();
		ActivityController<OutCallScreen> out = Robolectric.buildActivity(OutCallScreen.class, intent).setup();
		idle();
		return out;
	}

	/** Bob calls: the push server's notification reaches the call session; returns the ringing screen. */
	private static ActivityController<InCallScreen> receiveCall() {
		// Asserts that the notification starts InCallScreen, then builds the screen from that
		// intent.
		VideoCallSession.onIncomingCall(QikApp.context(), "Bob", "token-1", IN_CONV, "bob", "+15550002", "10.0.0.2", 5000);
		idle();
		Intent intent = shadowOf(QikApp.context()).getNextStartedActivity();
		assertEquals(InCallScreen.class.getName(), intent.getComponent().getClassName());
		ActivityController<InCallScreen> in = Robolectric.buildActivity(InCallScreen.class, intent).setup();
		idle();
		return in;
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are equal, and the event is recycled once dispatched.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void idle() {
		// Runs what is due on the main looper without moving the clock; idleFor is used where time
		// must pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many of the engine's network listeners are the call screen's. */
	private static int networkListeners(Main main) {
		// Entries are WeakReferences compared by identity; an entry whose referent is gone counts
		// as zero.
		Object mine = ReflectionHelpers.getField(main, "networkUpdateListener");
		int count = 0;
		for (WeakReference<?> listener : ReflectionHelpers.<Set<WeakReference<?>>>getField(QikEngine.getInstance(), "networkStatusListeners")) {
			count += listener.get() == mine ? 1 : 0;
		}
		return count;
	}

	/** The call's row in the call log. */
	private static Cursor callLog(String convId) {
		// Fails unless the call has a row; the cursor is left on it for the caller to close.
		Cursor c = CallLogProvider.getInstance().query(CallLogProvider.CALLLOG_CONTENT_URI, null,
				CallLogProvider.CONVERSATION_ID + " = ?", new String[] {convId}, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	/** The finish reason of the call's record in the BI database, -1 while the call goes on. */
	private static int biFinishReason(String convId) {
		// Opens its own database helper on each call and closes it in finally. If no row matches,
		// moveToFirst fails the test.
		BIEventDatabase bi = new BIEventDatabase(QikApp.context());
		try {
			Cursor c = bi.getReadableDatabase().query(BIEventDatabase.CDR_TABLE, new String[] {"callFinishReason"},
					"callId = ?", new String[] {convId}, null, null, null);
			assertTrue(c.moveToFirst());
			int reason = c.getInt(0);
			c.close();
			return reason;
		} finally {
			bi.close();
		}
	}
}
