/*
 * Tests the details screen for a stream that never left the phone: setUp records a file from home
 * through Device, without fetching capabilities, and opens FileInfo on the intent the camera
 * started. dialog checks which dialog FileInfo showed last and returns it, and choose finds the
 * dialog's ListView by a depth-first walk of its view tree to tap an item; UploadedStreamTest uses
 * both helpers too.
 */
package com.obnetra.android.ui.fileinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.obnetra.android.DeviceMediaStore;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.TestSupport;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.record.Device;
import com.obnetra.android.ui.dialogs.Dialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 13: the details of a stream that is still only on the phone. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {
	private String file;
	private int streamId;
	private FileInfo info;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		Device.setUp("alice");
		Device.networkService();
		// Installed before recording, so the delete test can check the media store afterwards.
		DeviceMediaStore.install();
		Intent details = Device.recordFromHome(Device.mp4(1000));
		file = details.getStringExtra(FileInfo.STREAM_FILENAME);
		streamId = StreamMetadataDao.getEntryByFilename(file).getStreamId();
		info = Robolectric.buildActivity(FileInfo.class, details).setup().get();
		// Delivers what the screen started while opening, so each test starts with those intents
		// handled.
		Device.deliverServiceIntents();
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	static Dialog dialog(FileInfo info, Dialogs which) {
		// Fails unless the given dialog is the last one shown, so each call also checks which
		// dialog appeared.
		assertEquals(Integer.valueOf(which.id), shadowOf(info).getLastShownDialogId());
		return shadowOf(info).getDialogById(which.id);
	}

	/** Taps the item of a list dialog. */
	static void choose(Dialog dialog, int position) {
		ListView list = list(dialog.getWindow().getDecorView());
		// getView builds a real row for the click; the position serves as the id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Depth-first: returns the first ListView in child order, or null if the tree holds none.
	 */
	private static ListView list(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		// The instanceof test in the loop condition stops the loop at leaf views before any cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = list(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	@Test
	public void titleIsKeptWhenTypingEndsAndDeleteRemovesTheRecording() {
		EditText title = (EditText) info.findViewById(R.id.video_title);
		title.setText("At the lake");
		// The title is saved on the Done editor action, not on each keystroke.
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("At the lake", DB.getInstance().getTitle(streamId));

		info.findViewById(R.id.delete).performClick();
		dialog(info, Dialogs.DELETE_STREAM).findViewById(R.id.positiveButton).performClick();
		assertTrue(info.isFinishing());
		assertFalse(new File(file).exists());
		// The database row stays, marked deleted, while the file itself is gone.
		assertEquals("true", DB.getInstance().getProperty(streamId, "deleted"));
		// No video is left in the media store after the delete.
		assertEquals(0, QikApp.cr().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
	}

	/** Without upload rights nothing of a local stream goes out: upload, privacy and share ask first. */
	@Test
	public void withoutUploadRightsALocalStreamIsNotSent() {
		info.findViewById(R.id.upload).performClick();
		// Without fetched capabilities, upload only shows the upload limit dialog.
		dialog(info, Dialogs.UPLOAD_LIMIT);

		info.findViewById(R.id.privacy_btn).performClick();
		// Changing privacy asks for confirmation first, and confirming leads to the same limit
		// dialog.
		dialog(info, Dialogs.LOCAL_STREAM_CHANGE_PRIVACY).findViewById(R.id.positiveButton).performClick();
		dialog(info, Dialogs.UPLOAD_LIMIT);

		info.findViewById(R.id.share).performClick();
		choose(dialog(info, Dialogs.SHARE), SharingEndpoint.ShareTargets.SMS);
		// Sharing a local stream by SMS asks about contacts instead of sharing.
		dialog(info, Dialogs.LOCAL_STREAM_SHARE_TO_CONTACTS);

		// None of the three attempts queued an upload or a sharing.
		assertEquals(0, DB.getInstance().getStreamsToUpload().length);
		assertNull(DB.getInstance().getPendingSharings());
	}
}
