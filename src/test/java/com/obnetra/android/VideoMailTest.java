package com.obnetra.android;

import static com.obnetra.android.AppFlow.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obnetra.android.database.DB;
import com.obnetra.android.m2m.activity.VideoMail;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.m2m.service.QikEngineServiceBinder;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.vod.VodActivity;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.premium.PremiumStatusStorage;
import com.obnetra.android.ui.fileinfo.FileInfo;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.Mail;
import com.obnetra.stub.ServiceStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTabHost;

/** Video mail (jobs 16-19): compose, the inbox over the timeline, VOD playback, local playback. */
@RunWith(RobolectricTestRunner.class)
public class VideoMailTest {
	private static final long DAY = 24 * 3600 * 1000L;
	private static int users;
	private ServiceController<QikEngineService> engine;
	private ServiceController<NetworkService> network;
	private String me;
	private String ann;

	@Before
	public void setUp() {
		TestSupport.reset();
		users++;
		ann = "mailann" + users;
		me = "mailivy" + users;
		Accounts.add(ann, "annpass7", null, "Ann Stone");
		Accounts.add(me, "ivypass7", null, "Ivy Lee");
		// a phone with free space
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 16, 1 << 15, 1 << 15);
	}

	@After
	public void tearDown() {
		if (engine != null) {
			engine.destroy();
		}
		if (network != null) {
			network.destroy();
		}
	}

	/** Signs in through the app and answers binds to the engine service as the system would. */
	private HomeM2M signIn() {
		SigningIn signingIn = AppFlow.signIn(AppFlow.welcome(), me, "ivypass7");
		await("sign-in", signingIn::isFinishing);
		HomeM2M home = AppFlow.next(signingIn);
		engine = Robolectric.buildService(QikEngineService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(home, QikEngineService.class), engine.get().onBind(null));
		return home;
	}

	/** The capabilities the service gives the user, fetched by NetworkService as after sign-in. */
	private void fetchCapabilities(boolean videoMail) {
		NetworkService.sendUpdateCapabilitiesIntent(true);
		Intent caps;
		do {
			caps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!caps.getBooleanExtra("reset", false));
		if (network == null) {
			network = Robolectric.buildService(NetworkService.class, caps).create();
		}
		network.withIntent(caps).startCommand(0, 1);
		await("the capabilities", () -> PremiumStatusStorage.load() != null
				&& QikUtil.isComposingVideoMailAllowed() == videoMail);
	}

	/** A tab's activity, started from its tab's intent inside the tab host. */
	private static <T extends Activity> T tab(VideoMail mail, String tag) {
		ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(mail.getTabHost()).getSpecByTag(tag));
		T activity = AppFlow.launch(spec.getContentAsIntent());
		shadowOf(activity).setParent(mail);
		return activity;
	}

	private static ListView list(Activity listActivity) {
		return (ListView) listActivity.findViewById(android.R.id.list);
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void inboxFetchesTheTimelineOpensLoadsOlderAndDeletes() {
		long now = System.currentTimeMillis();
		for (int i = 21; i >= 1; i--) {
			Mail.share(ann, me, "Clip " + i, now - i * DAY);
		}
		HomeM2M home = signIn();
		home.findViewById(R.id.video_mail_btn).performClick();
		VideoMail mail = AppFlow.next(home);
		Inbox inbox = tab(mail, VideoMail.INBOX_TAB_TAG);
		ListView list = list(inbox);
		assertEquals(0, list.getAdapter().getCount());

		// the first fetch takes the newest 20, newest first
		shadowOf(inbox).clickMenuItem(android.view.Menu.FIRST);
		await("the inbox", () -> list.getAdapter().getCount() == 20);
		assertEquals("Ann Stone", row(list, 0, R.id.message_author));
		assertEquals("Clip 1", row(list, 0, R.id.message_title));
		assertEquals("Clip 20", row(list, 19, R.id.message_title));
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.new_indicator).getVisibility());

		shadowOf(inbox).clickMenuItem(android.view.Menu.FIRST + 1);
		await("older mail", () -> list.getAdapter().getCount() == 21);
		assertEquals("Clip 21", row(list, 20, R.id.message_title));

		Mail.Message first = Mail.find(DB.getInstance().getInboxMessages(1)[0].streamUuid);
		shadowOf(list).performItemClick(0);
		Intent vod = shadowOf(inbox).getNextStartedActivity();
		assertEquals(VodActivity.class.getName(), vod.getComponent().getClassName());
		assertEquals(first.uuid, vod.getStringExtra(VodActivity.STREAM_UUID_KEY));
		assertEquals(first.sharingKey, vod.getStringExtra(VodActivity.SHARING_LINK_KEY));
		assertEquals(0, DB.getInstance().getInboxMessages(1)[0].isUnread);

		inbox.onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("Clip 2", row(list, 0, R.id.message_title));
	}

	@Test
	public void composeIsRefusedWithoutVideoMailOrARecipient() {
		HomeM2M home = signIn();
		fetchCapabilities(false);
		home.findViewById(R.id.video_mail_btn).performClick();
		Inbox inbox = tab(AppFlow.<VideoMail>next(home), VideoMail.INBOX_TAB_TAG);
		inbox.findViewById(R.id.new_vmail_btn).performClick();
		Intent offer = shadowOf(inbox).getNextStartedActivity();
		assertEquals(PremiumScreen.class.getName(), offer.getComponent().getClassName());
		assertEquals("vm.compose", offer.getStringExtra("entry_point"));
		// a contact's compose action reaches Compose, which closes
		Compose.composeMessage(home, null, ann, null);
		assertTrue(AppFlow.<Compose>next(home).isFinishing());

		ServiceStub.upgrade(me);
		fetchCapabilities(true);
		inbox.findViewById(R.id.new_vmail_btn).performClick();
		Compose compose = AppFlow.next(inbox);
		assertFalse(compose.isFinishing());
		View send = compose.findViewById(R.id.send_button);
		assertFalse(send.isEnabled());
		AppFlow.type(compose, R.id.contact, ann);
		assertTrue(send.isEnabled());
		AppFlow.type(compose, R.id.contact, "");
		assertFalse(send.isEnabled());
	}

	@Test
	public void vodPollsUntilTheStreamIsReadyReportsThePlayAndPlaysIt() {
		Mail.Message clip = Mail.share(ann, me, "Hello", System.currentTimeMillis());
		HomeM2M home = signIn();
		VodActivity vod = AppFlow.launch(vod(home, clip.uuid).putExtra(VodActivity.SHARING_LINK_KEY, clip.sharingKey));
		TextView status = (TextView) vod.findViewById(R.id.status);
		// the create reply carries no estimate: 2 s, shown rounded up
		await("transcoding", () -> status.getText().toString().equals(vod.getString(R.string.vod_preparing, 3)));
		Intent play = AppFlow.started(vod);
		assertEquals(ViewVideo.class.getName(), play.getComponent().getClassName());
		String url = "http://media.vidshare.example/vod/files/" + clip.uuid + ".mp4";
		assertEquals(url, play.getStringExtra("videofilename"));
		assertTrue(vod.isFinishing());
		await("the play report", () -> clip.views == 1);
		ViewVideo view = AppFlow.launch(play);
		assertEquals(url, shadowOf((VideoView) view.findViewById(R.id.videoview)).getVideoPath());

		VodActivity missing = AppFlow.launch(vod(home, "0123456789abcdef0123456789abcdef"));
		await("the error", () -> missing.findViewById(R.id.alert).getVisibility() == View.VISIBLE);
		assertEquals(vod.getString(R.string.vod_err_404), ((TextView) missing.findViewById(R.id.status)).getText().toString());
	}

	private static Intent vod(Activity from, String uuid) {
		return new Intent(from, VodActivity.class).putExtra(VodActivity.STREAM_UUID_KEY, uuid)
				.putExtra(VodActivity.SOURCE_NAME_KEY, VodActivity.SOURCE_MAIL_INBOX);
	}

	@Test
	public void fileInfoPlaysTheLocalFile() throws Exception {
		QikPreferences.setUsername(me);
		QikPreferences.setDeviceId("device-1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network = Robolectric.buildService(NetworkService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), NetworkService.class), network.get().onBind(null));
		File video = new File(QikUtil.getVideoDir(), "qikvideo-1.mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(new byte[1000]);
		}
		FileInfo info = AppFlow.launch(new Intent(RuntimeEnvironment.getApplication(), FileInfo.class)
				.putExtra(FileInfo.STREAM_FILENAME, video.getPath()));
		info.findViewById(R.id.play).performClick();
		ViewVideo view = AppFlow.next(info);
		assertEquals(video.getPath(), shadowOf((VideoView) view.findViewById(R.id.videoview)).getVideoPath());
	}

	@Test
	public void theMailAlarmNotifiesANewMessageThatOpensTheInbox() {
		Mail.share(ann, me, "Old clip", System.currentTimeMillis() - DAY);
		signIn();
		QikEngineServiceBinder binder = (QikEngineServiceBinder) engine.get().onBind(null);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// the first fetch fills the empty inbox without a notification
		mailAlarm(binder);
		await("the inbox", () -> DB.getInstance().getInboxMessages(0).length == 1);
		assertNull(shadowOf(notifications).getNotification(3));

		Mail.share(ann, me, "New clip", System.currentTimeMillis());
		mailAlarm(binder);
		await("the notification", () -> shadowOf(notifications).getNotification(3) != null);
		Notification n = shadowOf(notifications).getNotification(3);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.inbox_incoming_messages) + " 2",
				shadowOf(n).getContentText().toString());
		VideoMail mail = AppFlow.launch(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(VideoMail.INBOX_TAB_TAG, mail.getTabHost().getCurrentTabTag());
	}

	/** Asks the service for a mail update and fires the alarm it sets, as the system would. */
	private void mailAlarm(QikEngineServiceBinder binder) {
		binder.requestUpdate(1000, 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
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
