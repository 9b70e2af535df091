/*
 * Drives the gallery through real activity launches under Robolectric. setUp writes two video
 * files into the emulated storage, registers them with the media store and keeps their absolute
 * paths in the fields. Each test then enters the gallery the way a user would and checks what the
 * list shows or returns. The first test comes from the home screen and checks that the list grows
 * from one row to two once capabilities allowing camera-roll use are stored. The second comes from
 * Compose's browse button and checks the file handed back as the activity result.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.PremiumStatusStorage;
import com.obnetra.android.record.Device;
import com.obnetra.android.ui.fileinfo.FileInfo;
import com.obnetra.android.utilities.QikUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Job 13's list: the gallery of the app's recordings, and the gallery as Compose's video picker. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private String recording;
	private String cameraRoll;

	@Before
	public void setUp() throws Exception {
		// reset runs before anything is scanned, so the media store caches it drops are empty
		// before this test's files go in.
		TestSupport.reset();
		Device.setUp("alice");
		DeviceMediaStore.install();
		// one recording of the app and, older, one video of the phone's own camera
		cameraRoll = video(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 1000000000000L);
		// The recording is the newer file and the only one inside QikUtil.getVideoDir(); both
		// tests expect it at position 0.
		recording = video(new File(QikUtil.getVideoDir(), "qikvideo-2024-05-01-10-00-00.mp4"), 1700000000000L);
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	/**
	 * Writes the bytes Device.mp4(100) returns, creating any missing parent directories, then sets
	 * the modification time in milliseconds since the epoch, as File.setLastModified takes it, and
	 * scans the path into the media store.
	 */
	private static String video(File file, long time) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(Device.mp4(100));
		out.close();
		// The time is set after the stream is closed, because writing the file would overwrite an
		// earlier timestamp.
		file.setLastModified(time);
		DeviceMediaStore.scan(file.getPath());
		return file.getPath();
	}

	@Test
	public void galleryListsTheAppsRecordingsAndTheCameraRollOnlyWhenAllowed() throws Exception {
		// Entering through the home screen's button means the GalleryTab intent is the one the app
		// builds, not one made here.
		HomeM2M home = Robolectric.buildActivity(HomeM2M.class).setup().get();
		home.findViewById(R.id.video_gallery_btn).performClick();
		ActivityController<GalleryTab> controller = Robolectric.buildActivity(GalleryTab.class,
				shadowOf(home).getNextStartedActivity()).setup();
		ListView list = controller.get().getListView();
		// No capabilities are stored yet, so only the app's own recording is listed and the
		// camera-roll clip is not.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(controller.get().getString(R.string.untitled), ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(controller.get().getString(R.string.gallery_stream_local),
				((TextView) row.findViewById(R.id.uploading_text)).getText().toString());

		shadowOf(list).performItemClick(0);
		Intent details = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(FileInfo.class.getName(), details.getComponent().getClassName());
		// The details intent carries only a stream index; resolving that index through
		// StreamMetadataDao must give back the recording's path, which ties row 0 to that file.
		assertEquals(recording, StreamMetadataDao.getEntryByIndex(details.getIntExtra(FileInfo.STREAM_INDEX, -1)).getFileName());

		TestSupport.storePremium();
		// The count is read again after a pause and resume, giving the activity a chance to reload
		// with the premium capabilities just stored.
		controller.pause().resume();
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void pickModeFromComposeReturnsTheChosenFile() throws Exception {
		// camera_roll_usage is false here, so the picker lists only the recording and position 0
		// is that file.
		PremiumStatusStorage.save(Capabilities.build("{\"video_mail\":true,\"camera_roll_usage\":false,"
				+ "\"video_upload_options\":{\"current_count\":0,\"is_limited\":false,\"max_limit\":null},"
				+ "\"video_upload\":true,\"hd_video_recording\":false}"));
		Compose compose = Robolectric.buildActivity(Compose.class).setup().get();
		compose.findViewById(R.id.browse_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
		assertEquals(QikGallery.class.getName(), pick.intent.getComponent().getClassName());

		QikGallery gallery = Robolectric.buildActivity(QikGallery.class, pick.intent).setup().get();
		shadowOf(gallery.getListView()).performItemClick(0);
		// In pick mode a row click answers the caller instead of opening details: RESULT_OK with
		// the chosen path under "filename".
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertEquals(recording, shadowOf(gallery).getResultIntent().getStringExtra("filename"));
	}
}
