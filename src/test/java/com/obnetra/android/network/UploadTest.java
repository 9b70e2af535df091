/*
 * Records MP4 data through the app's camera and the Device helpers, then checks what reaches the
 * stub Streams store over the socket. The cases are a full upload after recording, a cancelled
 * upload, a live upload sent in pieces while recording, and sharing by SMS from a contact
 * shortcut. Each test polls with Device.waitFor and compares the server's copy with the recorded
 * bytes. setUp gives every test a new user, a running network service and a media store; tearDown
 * undoes Device's setup.
 */
package com.obnetra.android.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;

import com.obnetra.android.DeviceMediaStore;
import com.obnetra.android.GalleryTab;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.ShortcutMenuButton;
import com.obnetra.android.TestSupport;
import com.obnetra.android.contacts.PhoneContactsProvider;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Stream;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.record.Device;
import com.obnetra.android.record.VideoCamera;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.fileinfo.FileInfo;
import com.obnetra.stub.Streams;
import com.obnetra.stub.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/** Job 12: a recorded stream's upload to the service stand-in, over the real socket. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * The server-side account created in setUp; tests compare it with a stream's owner and read
	 * its upload count.
	 */
	private User user;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		user = Device.setUp("uploader");
		Device.networkService();
		DeviceMediaStore.install();
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void uploadSendsEveryPacketInOrderAndTheFinishedNotificationOpensTheGallery() throws Exception {
		// the service allows uploads, so the recording is uploaded as it is recorded and stopped
		Device.fetchCapabilities();
		byte[] mp4 = Device.mp4(150000);
		// The file name taken from the details intent is the key for the stream's local metadata
		// row.
		String file = Device.recordFromHome(mp4).getStringExtra(FileInfo.STREAM_FILENAME);

		// Waits for both sides: the local row marked uploaded and the server's copy complete.
		Device.waitFor(() -> StreamMetadataDao.getEntryByFilename(file).isUploaded()
				&& Streams.get(StreamMetadataDao.getEntryByFilename(file).getUuid()).complete);
		StreamMetadataImpl stream = StreamMetadataDao.getEntryByFilename(file);
		Streams.Stream copy = Streams.get(stream.getUuid());
		assertEquals(user, copy.owner);
		// Byte-for-byte comparison of the 150000 recorded bytes with the file the server wrote.
		assertArrayEquals(mp4, Files.readAllBytes(Paths.get(copy.file().getPath())));

		NotificationManager notifications = (NotificationManager) QikApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// The finished-upload notification is keyed by its ticker string's resource id.
		Device.waitFor(() -> shadowOf(notifications).getNotification(R.string.qtn_upload_finished_ticker) != null);
		Notification done = shadowOf(notifications).getNotification(R.string.qtn_upload_finished_ticker);
		assertEquals(GalleryTab.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Deleting a stream while its upload is prepared cancels it: nothing reaches the service. */
	@Test
	public void cancelledUploadStopsAndItsQueuedPacketsAreDropped() throws Exception {
		Intent details = Device.recordFromHome(Device.mp4(100000));
		final String file = details.getStringExtra(FileInfo.STREAM_FILENAME);
		// Read before the delete, while the metadata row still exists.
		final int streamId = StreamMetadataDao.getEntryByFilename(file).getStreamId();
		// Capabilities are fetched only after recording, so this stream's upload starts from the
		// upload button.
		Device.fetchCapabilities();
		FileInfo info = Robolectric.buildActivity(FileInfo.class, details).setup().get();
		info.findViewById(R.id.upload).performClick();
		info.findViewById(R.id.delete).performClick();
		// The delete needs the dialog's confirm button; the click on delete alone only opens the
		// dialog.
		shadowOf(info).getDialogById(Dialogs.DELETE_STREAM.id).findViewById(R.id.positiveButton).performClick();

		// the upload's packets are cut from the file (and the file scanned) before the cancel drops them
		Device.waitFor(() -> DeviceMediaStore.count(file) == 1 && DB.getInstance().getAVPacketsCount(streamId) == 0);
		// Nothing is left queued for upload, and the server counted no upload.
		assertEquals(0, DB.getInstance().getStreamsToUpload().length);
		assertEquals(0, user.uploads);
	}

	/** With live on, what the recorder has written goes out while it records, in order. */
	@Test
	public void liveRecordingSendsThePacketsAsTheyAreMade() throws Exception {
		Device.fetchCapabilities();
		ActivityController<VideoCamera> controller = Robolectric.buildActivity(VideoCamera.class, new Intent().putExtra("mode", 0));
		final VideoCamera camera = Device.open(controller);
		// Live mode is switched on before recording starts; the 200 ms idle lets the switch take
		// effect first.
		camera.findViewById(R.id.live_switcher).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		camera.findViewById(R.id.start_button).performClick();
		String path = Device.recorder(camera).getOutputPath();
		byte[] mp4 = Device.mp4(100000);

		// the recorder writes the file bit by bit; each 32 KiB of it is sent as soon as it is there
		Device.write(path, mp4, 0, 40000);
		Device.waitFor(() -> copy(camera) != null && copy(camera).arrivals.size() == 1);
		assertTrue(copy(camera).live);
		Device.write(path, mp4, 40000, 80000);
		Device.waitFor(() -> copy(camera).arrivals.size() == 2);
		// Arrivals are logged in the order the server received them, so this checks both count and
		// order.
		assertEquals(Arrays.asList(1, 2), copy(camera).arrivals);

		Device.write(path, mp4, 80000, mp4.length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		camera.findViewById(R.id.stop_button).performClick();
		// The stop ends the stream; the server marks its copy complete once the rest of the file
		// has arrived.
		Device.waitFor(() -> copy(camera).complete);
		assertArrayEquals(mp4, Files.readAllBytes(Paths.get(copy(camera).file().getPath())));
	}

	/** A contact's shortcut in the camera's share panel shares the recording by SMS. */
	@Test
	public void cameraShortcutSharesTheRecordingByPhone() throws Exception {
		Device.fetchCapabilities();
		PhoneContactsProvider.install();
		// The lookup key returned here is used below to build the contact URI the picker answers
		// with.
		String lookup = PhoneContactsProvider.addContact(QikApp.cr(), "Carl Berg", "+15550100", null);
		ActivityController<VideoCamera> controller = Robolectric.buildActivity(VideoCamera.class, new Intent().putExtra("mode", 0));
		final VideoCamera camera = Device.open(controller);
		// the share panel's "more" button adds the contact the picker answers with
		camera.findViewById(R.id.qik_toolbar_more_toolbar_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
		Uri contact = Contacts.lookupContact(QikApp.cr(), Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookup));
		// Answering the picker's request with the contact's URI adds the contact to the share
		// panel.
		shadowOf(camera).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(contact));

		camera.findViewById(R.id.start_button).performClick();
		String path = Device.recorder(camera).getOutputPath();
		// The share click needs a stream in progress, which has a nonzero client id.
		Device.waitFor(() -> camera.getCurrentStreamClientId() != 0);
		camera.findViewById(R.id.share).performClick();
		ViewGroup panel = (ViewGroup) camera.findViewById(R.id.share_panel);
		View shortcut = null;
		// Keeps the last ShortcutMenuButton among the panel's children; it stays null if there is
		// none.
		for (int i = 0; i < panel.getChildCount(); i++) {
			shortcut = panel.getChildAt(i) instanceof ShortcutMenuButton ? panel.getChildAt(i) : shortcut;
		}
		shortcut.performClick();
		// The toast shows the contact's name shortened to an initial, plus the channel.
		assertEquals(camera.getString(R.string.qtn_sharing_with_s, "C. Berg (SMS)"), ShadowToast.getTextOfLatestToast());

		byte[] mp4 = Device.mp4(1000);
		Device.write(path, mp4, 0, mp4.length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		camera.findViewById(R.id.stop_button).performClick();
		// The server logs the share as "sms: " followed by the contact's number.
		Device.waitFor(() -> copy(camera) != null && copy(camera).shares.contains("sms: +15550100"));
	}

	/** The service's copy of the camera's current stream, once the service has named it. */
	private static Streams.Stream copy(VideoCamera camera) {
		Stream stream = DB.getInstance().getStream(camera.getCurrentStreamClientId());
		// Null until the service has assigned the stream a uuid, or when the local row is missing.
		return stream == null || stream.streamUuid == null ? null : Streams.get(stream.streamUuid);
	}
}
