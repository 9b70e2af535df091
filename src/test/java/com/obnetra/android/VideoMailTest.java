/*
 * Exercises video mail end to end under Robolectric: composing a message with an attached video,
 * its passage through the outbox to a recipient held by the service stub, the inbox's timeline
 * fetch with paging, opening and deleting, the VOD screen's polling and play report, local
 * playback from the file info screen, and the engine service's mail alarm and notification. Each
 * test gets a signed-in device user and a fresh recipient account, and a freshly built engine
 * service that the video mail screen reaches when it binds. Helpers open the video mail screen
 * from home, start its tab activities by hand with the screen as parent, and read list rows by
 * view id. Background work is awaited by polling with AppFlow.await and Device.waitFor.
 */
package com.obnetra.android;

import static com.obnetra.android.AppFlow.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obnetra.android.database.DB;
import com.obnetra.android.m2m.activity.VideoMail;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.m2m.service.QikEngineServiceBinder;
import com.obnetra.android.network.vod.VodActivity;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.record.Device;
import com.obnetra.android.ui.fileinfo.FileInfo;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.Mail;
import com.obnetra.stub.ServiceStub;
import com.obnetra.stub.Streams;
import com.obnetra.stub.User;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTabHost;

/** Video mail (jobs 16-19): compose and send, the inbox over the timeline, VOD playback, local playback. */
@RunWith(RobolectricTestRunner.class)
public class VideoMailTest {
	/**
	 * Milliseconds in a day. 24 * 3600 stays an int (86400), and multiplying by 1000L makes the
	 * result a long: 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Static, so the count goes on across tests in this class and each test adds a recipient under
	 * a name no earlier test used: mailann1, mailann2 and so on.
	 */
	private static int senders;
	/**
	 * Created in setUp and destroyed in tearDown. The bind registration and mailAlarm both go
	 * through this same instance.
	 */
	private ServiceController<QikEngineService> engine;
	private User me;
	/**
	 * The recipient's user name. Compose types it into the contact field, and the stub's Mail and
	 * Streams lookups are keyed by it.
	 */
	private String ann;

	@Before
	public void setUp() {
		TestSupport.reset();
		me = Device.setUp("Ivy Lee");
		ann = "mailann" + ++senders;
		// The recipient has no e-mail but has a display name. The inbox test expects that display
		// name, not the user name, in its author column.
		Accounts.add(ann, "annpass7", null, "Ann Stone");
		// the system creates the engine service on VideoMail's bind and hands it the service's binder
		engine = Robolectric.buildService(QikEngineService.class).create();
		// Registering the engine's own binder for this intent's component means a bindService to
		// the engine gets this instance. Without it the screen would reach no service.
		Intent bind = new Intent(QikApp.context(), QikEngineService.class);
		shadowOf(QikApp.context()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				engine.get().onBind(bind));
	}

	@After
	public void tearDown() {
		// Destroys the service built in setUp, so no engine outlives its test.
		engine.destroy();
		Device.tearDown();
	}

	/** The home screen's video mail button. */
	private static VideoMail videoMail() {
		// The home activity is launched fully. Its button starts VideoMail, and AppFlow.next
		// returns the activity that was started.
		HomeM2M home = AppFlow.launch(new Intent(QikApp.context(), HomeM2M.class));
		home.findViewById(R.id.video_mail_btn).performClick();
		return AppFlow.next(home);
	}

	/** A tab's activity, started from its tab's intent inside the tab host. */
	private static <T extends Activity> T tab(VideoMail mail, String tag) {
		// Robolectric's TabHost starts no tab activities, so the spec's content intent is launched
		// directly. Setting VideoMail as parent lets the tab reach its container as it would
		// inside a real tab host.
		ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(mail.getTabHost()).getSpecByTag(tag));
		T activity = AppFlow.launch(spec.getContentAsIntent());
		shadowOf(activity).setParent(mail);
		return activity;
	}

	private static ListView list(Activity listActivity) {
		return (ListView) listActivity.findViewById(android.R.id.list);
	}

	/**
	 * Builds a fresh row view with no view to recycle and reads the TextView with the given id.
	 * The position must be below the adapter's count.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void composeSendsAnAttachedRecordingThroughTheOutboxToTheRecipient() throws Exception {
		// The network service and the media store must be in place before the recording and the
		// gallery pick.
		Device.networkService();
		DeviceMediaStore.install();
		// recorded before the service allowed uploads, so it is still only on the phone
		Device.recordFromHome(Device.mp4(1000));
		// The upgrade takes effect only after capabilities are fetched again; the refusal test
		// shows compose blocked before that.
		ServiceStub.upgrade(me.username);
		Device.fetchCapabilities();
		VideoMail mail = videoMail();
		Inbox inbox = tab(mail, VideoMail.INBOX_TAB_TAG);
		// Sends while the recording is still only local, so the message has to go through the
		// outbox upload before the recipient has it.
		send(inbox, "For Ann");

		// back in video mail, the outbox shows the message as sending until its upload is done
		assertEquals(VideoMail.OUTBOX_TAB_TAG, mail.getTabHost().getCurrentTabTag());
		ListView outbox = list(tab(mail, VideoMail.OUTBOX_TAB_TAG));
		assertEquals(1, outbox.getAdapter().getCount());
		// The outbox author column shows a prefix string followed by the recipient's user name.
		// Compare the inbox, which shows the sender's display name.
		assertEquals(mail.getString(R.string.outbox_recipient_prefix) + ann, row(outbox, 0, R.id.message_author));
		assertEquals("For Ann", row(outbox, 0, R.id.message_title));
		assertEquals(mail.getString(R.string.outbox_state_sending), row(outbox, 0, R.id.message_status));

		// uploaded and shared to the recipient, whose timeline now has it
		Device.waitFor(() -> Mail.of(ann).size() == 1 && Streams.get(Mail.of(ann).get(0).uuid).complete);
		// The stub records the device user as sender, checked by identity with assertSame.
		Mail.Message sent = Mail.of(ann).get(0);
		assertSame(me, sent.sender);
		assertEquals("For Ann", sent.title());
		// Polled, because the status changes from sending to sent only after the background upload
		// completes.
		Device.waitFor(() -> mail.getString(R.string.outbox_state_sent).equals(row(outbox, 0, R.id.message_status)));
	}

	/** Composes to Ann from the inbox with the gallery's first video attached, sends, and returns to the inbox. */
	private void send(Inbox inbox, String title) {
		// The inbox starts Compose for a result. The request code captured here is handed back at
		// the end, as the system would do when Compose finishes.
		inbox.findViewById(R.id.new_vmail_btn).performClick();
		ShadowActivity.IntentForResult composing = shadowOf(inbox).getNextStartedActivityForResult();
		Compose compose = AppFlow.launch(composing.intent);
		AppFlow.type(compose, R.id.contact, ann);
		compose.findViewById(R.id.browse_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
		// The gallery runs as its own activity. Its chosen result is delivered to Compose under
		// the browse request's code.
		QikGallery gallery = AppFlow.launch(pick.intent);
		// The first gallery item is taken. In the first test that is the app's recording; in the
		// second it is the scanned camera clip.
		shadowOf(gallery.getListView()).performItemClick(0);
		shadowOf(compose).callOnActivityResult(pick.requestCode, shadowOf(gallery).getResultCode(),
				shadowOf(gallery).getResultIntent());
		AppFlow.type(compose, R.id.title, title);
		compose.findViewById(R.id.send_button).performClick();
		// Send finishes Compose straight away and the upload goes on in the background, which is
		// why callers then wait on the stub.
		assertTrue(compose.isFinishing());
		// Only the result code is returned to the inbox; no data intent goes with it.
		shadowOf(inbox).callOnActivityResult(composing.requestCode, shadowOf(compose).getResultCode(), null);
	}

	@Test
	public void composeSendsACameraRollVideoAsAFileUploadToTheRecipient() throws Exception {
		Device.networkService();
		DeviceMediaStore.install();
		// a clip of the phone's own camera, which the app did not record
		File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
		clip.getParentFile().mkdirs();
		byte[] mp4 = Device.mp4(70000);
		Files.write(clip.toPath(), mp4);
		// Scanning registers the clip with the installed media store so that the gallery lists it.
		DeviceMediaStore.scan(clip.getPath());
		ServiceStub.upgrade(me.username);
		Device.fetchCapabilities();
		send(tab(videoMail(), VideoMail.INBOX_TAB_TAG), "Holiday");

		// the service holds the whole file and the recipient's timeline the message
		Device.waitFor(() -> Mail.of(ann).size() == 1 && Streams.get(Mail.of(ann).get(0).uuid).complete);
		Mail.Message sent = Mail.of(ann).get(0);
		assertEquals("Holiday", sent.title());
		// Compares the whole 70000-byte file the stub stored for the stream with what was written,
		// so any truncation would fail the test.
		assertArrayEquals(mp4, Files.readAllBytes(Streams.get(sent.uuid).file().toPath()));
	}

	@Test
	public void composeIsRefusedWithoutVideoMailOrARecipient() throws Exception {
		// Capabilities are fetched before any upgrade, so the account has no video mail yet.
		Device.fetchCapabilities();
		Inbox inbox = tab(videoMail(), VideoMail.INBOX_TAB_TAG);
		inbox.findViewById(R.id.new_vmail_btn).performClick();
		Intent offer = shadowOf(inbox).getNextStartedActivity();
		// Without video mail the compose button opens the premium offer instead of Compose, tagged
		// with the entry point extra "vm.compose".
		assertEquals(PremiumScreen.class.getName(), offer.getComponent().getClassName());
		assertEquals("vm.compose", offer.getStringExtra("entry_point"));
		// a contact's compose action reaches Compose, which closes
		Compose.composeMessage(inbox, null, ann, null);
		assertTrue(AppFlow.<Compose>next(inbox).isFinishing());

		ServiceStub.upgrade(me.username);
		Device.fetchCapabilities();
		inbox.findViewById(R.id.new_vmail_btn).performClick();
		Compose compose = AppFlow.next(inbox);
		assertFalse(compose.isFinishing());
		View send = compose.findViewById(R.id.send_button);
		// Send stays disabled while the contact field is empty. It is enabled by typing a
		// recipient and disabled again when the field is cleared.
		assertFalse(send.isEnabled());
		AppFlow.type(compose, R.id.contact, ann);
		assertTrue(send.isEnabled());
		AppFlow.type(compose, R.id.contact, "");
		assertFalse(send.isEnabled());
		// with a recipient but no video attached, sending only says so
		AppFlow.type(compose, R.id.contact, ann);
		send.performClick();
		// The message is neither sent nor closed; only a toast reports that no video is attached.
		assertEquals(compose.getString(R.string.compose_no_video_to_send), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inboxFetchesTheTimelineOpensLoadsOlderAndDeletes() {
		long now = System.currentTimeMillis();
		// Counts down so that clip i is dated i days back: clip 1 is the newest and clip 21 the
		// oldest. 21 is one more than the first fetch returns.
		for (int i = 21; i >= 1; i--) {
			Mail.share(ann, me.username, "Clip " + i, now - i * DAY);
		}
		Inbox inbox = tab(videoMail(), VideoMail.INBOX_TAB_TAG);
		ListView list = list(inbox);
		// The inbox shows nothing until the refresh menu item asks for the timeline.
		assertEquals(0, list.getAdapter().getCount());

		// the first fetch takes the newest 20, newest first
		shadowOf(inbox).clickMenuItem(Menu.FIRST);
		await("the inbox", () -> list.getAdapter().getCount() == 20);
		assertEquals("Ann Stone", row(list, 0, R.id.message_author));
		assertEquals("Clip 1", row(list, 0, R.id.message_title));
		assertEquals("Clip 20", row(list, 19, R.id.message_title));
		// The newest message has not been opened yet, so its unread indicator is visible.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.new_indicator).getVisibility());

		// The next menu item asks for older mail. The 21st clip is appended at index 20 and the 20
		// rows already shown are kept.
		shadowOf(inbox).clickMenuItem(Menu.FIRST + 1);
		await("older mail", () -> list.getAdapter().getCount() == 21);
		assertEquals("Clip 21", row(list, 20, R.id.message_title));

		// Maps the app's first stored inbox row back to the stub's message by stream uuid, so that
		// its uuid and sharing key can be checked against the VOD intent.
		Mail.Message first = Mail.find(DB.getInstance().getInboxMessages(1)[0].streamUuid);
		shadowOf(list).performItemClick(0);
		Intent vod = shadowOf(inbox).getNextStartedActivity();
		assertEquals(VodActivity.class.getName(), vod.getComponent().getClassName());
		assertEquals(first.uuid, vod.getStringExtra(VodActivity.STREAM_UUID_KEY));
		assertEquals(first.sharingKey, vod.getStringExtra(VodActivity.SHARING_LINK_KEY));
		// Opening a message marks its stored row as read.
		assertEquals(0, DB.getInstance().getInboxMessages(1)[0].isUnread);

		// The context item is built by hand with adapter position 0. Menu.FIRST + 1 removes that
		// row, so the list drops to 20 rows and the second clip moves to the top.
		inbox.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("Clip 2", row(list, 0, R.id.message_title));
	}

	@Test
	public void vodPollsUntilTheStreamIsReadyReportsThePlayAndPlaysIt() {
		Mail.Message clip = Mail.share(ann, me.username, "Hello", System.currentTimeMillis());
		// This intent carries the sharing key the inbox would add; the missing-stream case below
		// has none.
		VodActivity vod = AppFlow.launch(vod(clip.uuid).putExtra(VodActivity.SHARING_LINK_KEY, clip.sharingKey));
		TextView status = (TextView) vod.findViewById(R.id.status);
		// the create reply carries no estimate: 2 s, shown rounded up
		await("transcoding", () -> status.getText().toString().equals(vod.getString(R.string.vod_preparing, 3)));
		// Once the stream is ready, the VOD screen hands playback to ViewVideo with the stream's
		// media URL, built from its uuid.
		Intent play = AppFlow.started(vod);
		assertEquals(ViewVideo.class.getName(), play.getComponent().getClassName());
		String url = "http://media.vidshare.example/vod/files/" + clip.uuid + ".mp4";
		assertEquals(url, play.getStringExtra("videofilename"));
		// The VOD screen finishes itself after starting playback.
		assertTrue(vod.isFinishing());
		// The play report reaches the stub in the background and raises the message's view count
		// from 0 to 1.
		await("the play report", () -> clip.views == 1);
		ViewVideo view = AppFlow.launch(play);
		assertEquals(url, shadowOf((VideoView) view.findViewById(R.id.videoview)).getVideoPath());

		// A uuid the stub never shared; the screen shows its alert with the not-found text.
		VodActivity missing = AppFlow.launch(vod("0123456789abcdef0123456789abcdef"));
		await("the error", () -> missing.findViewById(R.id.alert).getVisibility() == View.VISIBLE);
		assertEquals(vod.getString(R.string.vod_err_404), ((TextView) missing.findViewById(R.id.status)).getText().toString());
	}

	/** What the inbox starts for a message. */
	private static Intent vod(String uuid) {
		// Matches what the inbox starts for a message, with the inbox named as source. The tests
		// add the sharing key themselves where they need it.
		return new Intent(QikApp.context(), VodActivity.class).putExtra(VodActivity.STREAM_UUID_KEY, uuid)
				.putExtra(VodActivity.SOURCE_NAME_KEY, VodActivity.SOURCE_MAIL_INBOX);
	}

	@Test
	public void fileInfoPlaysTheLocalFile() throws Exception {
		Device.networkService();
		// A 1000-byte file in the app's video directory, opened by path through the file info
		// screen.
		File video = new File(QikUtil.getVideoDir(), "qikvideo-1.mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(Device.mp4(1000));
		}
		FileInfo info = AppFlow.launch(new Intent(QikApp.context(), FileInfo.class)
				.putExtra(FileInfo.STREAM_FILENAME, video.getPath()));
		info.findViewById(R.id.play).performClick();
		// Play starts ViewVideo, whose video view must get the local file path unchanged.
		ViewVideo view = AppFlow.next(info);
		assertEquals(video.getPath(), shadowOf((VideoView) view.findViewById(R.id.videoview)).getVideoPath());
	}

	@Test
	public void theMailAlarmNotifiesANewMessageThatOpensTheInbox() {
		// Dated a day back, so the first fetch finds one message in an empty inbox.
		Mail.share(ann, me.username, "Old clip", System.currentTimeMillis() - DAY);
		// The service returns its binder to any bind; the intent is not needed here.
		QikEngineServiceBinder binder = (QikEngineServiceBinder) engine.get().onBind(null);
		NotificationManager notifications = (NotificationManager) QikApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// the first fetch fills the empty inbox without a notification
		mailAlarm(binder);
		await("the inbox", () -> DB.getInstance().getInboxMessages(0).length == 1);
		// No notification may be posted under this id after the first fetch.
		assertNull(shadowOf(notifications).getNotification(3));

		Mail.share(ann, me.username, "New clip", System.currentTimeMillis());
		mailAlarm(binder);
		await("the notification", () -> shadowOf(notifications).getNotification(3) != null);
		Notification n = shadowOf(notifications).getNotification(3);
		// With both clips now in the inbox, the content text is the incoming-messages string
		// followed by " 2".
		assertEquals(QikApp.context().getString(R.string.inbox_incoming_messages) + " 2", shadowOf(n).getContentText().toString());
		// The notification's pending intent, launched as saved, opens video mail on the inbox tab.
		VideoMail mail = AppFlow.launch(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(VideoMail.INBOX_TAB_TAG, mail.getTabHost().getCurrentTabTag());
	}

	/** Asks the service for a mail update and fires the alarm it sets, as the system would. */
	private void mailAlarm(QikEngineServiceBinder binder) {
		// Asking for an update schedules an alarm. The loop takes the first scheduled alarm whose
		// intent has the mail-fetch action and delivers that intent to the engine as a start
		// command, without waiting for any time to pass. If no such alarm exists, the test fails.
		binder.requestUpdate(1000, 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) QikApp.context().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (QikEngineService.ACTION_MAIL_FETCH.equals(intent.getAction())) {
				engine.withIntent(intent).startCommand(0, 1);
				return;
			}
		}
		throw new AssertionError("no mail alarm");
	}
}
