/*
 * Tests the details screen on a stream that reached the service. setUp signs a user in with
 * Twitter linked and tweet editing turned on, fetches capabilities so the recording uploads at
 * once, and waits until the database marks it uploaded. copy is the Streams record of that upload,
 * and the tests wait on its fields as NetworkService reaches the stub. Sharing goes through
 * FileInfoTest's dialog helpers and the activities FileInfo starts for a result, whose results the
 * tests hand back by hand.
 */
package com.obnetra.android.ui.fileinfo;

import static com.obnetra.android.ui.fileinfo.FileInfoTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obnetra.android.DeviceMediaStore;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.TestSupport;
import com.obnetra.android.contacts.PhoneContactsProvider;
import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.record.Device;
import com.obnetra.android.ui.ShareToTwitter;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.Web;
import com.obnetra.stub.Streams;
import com.obnetra.stub.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14 on an uploaded stream: its details and its sharing reach the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadedStreamTest {
	private User user;
	private Intent details;
	private Streams.Stream copy;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		user = Device.setUp("sharer");
		// a user who linked Twitter, and chose in the sharing settings to edit what is tweeted
		user.networks.put("twitter", 0);
		// Written straight to the qikprefs shared preferences with commit, so it is stored before
		// any screen reads it.
		QikApp.context().getSharedPreferences("qikprefs", 0).edit()
				.putBoolean(QikPreferences.NEED_TO_EDIT_TWITTER_TEXT, true).commit();
		Device.networkService();
		DeviceMediaStore.install();
		// Must come before recording: without upload rights the stream would stay on the phone.
		Device.fetchCapabilities();
		// recorded with upload rights, so it is uploaded as soon as it is recorded
		details = Device.recordFromHome(Device.mp4(1000));
		final String file = details.getStringExtra(FileInfo.STREAM_FILENAME);
		// Waits on the database row, not on the stub, to say uploaded.
		Device.waitFor(() -> StreamMetadataDao.getEntryByFilename(file).isUploaded());
		// Kept in a field so each test can poll its title, privacy and shares.
		copy = Streams.get(StreamMetadataDao.getEntryByFilename(file).getUuid());
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	/** The details of an uploaded stream: title, privacy and delete reach the service. */
	@Test
	public void titlePrivacyAndDeleteOfAnUploadedStreamReachTheService() throws Exception {
		// A fresh upload starts with privacy "self".
		assertEquals("self", copy.privacy);
		FileInfo info = Robolectric.buildActivity(FileInfo.class, details).setup().get();

		EditText title = (EditText) info.findViewById(R.id.video_title);
		title.setText("On the ferry");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// One tap on the privacy button turns "self" into "all".
		info.findViewById(R.id.privacy_btn).performClick();
		Device.waitFor(() -> "On the ferry".equals(copy.title) && "all".equals(copy.privacy));

		info.findViewById(R.id.delete).performClick();
		dialog(info, Dialogs.DELETE_STREAM).findViewById(R.id.positiveButton).performClick();
		// The stub drops the stream once the delete arrives; the 404 from its API URL then shows
		// the deletion over HTTP too.
		Device.waitFor(() -> Streams.get(copy.uuid) == null);
		assertEquals(404, Web.common.get(Hosts.api2Secure() + "streams/" + copy.uuid).getStatusCode());
	}

	@Test
	public void shareToTwitterWithTheEditedText() throws Exception {
		FileInfo info = Robolectric.buildActivity(FileInfo.class, details).setup().get();
		info.findViewById(R.id.share).performClick();
		FileInfoTest.choose(dialog(info, Dialogs.SHARE), SharingEndpoint.ShareTargets.TWITTER);
		// With tweet editing turned on in setUp, Twitter sharing starts ShareToTwitter for a
		// result instead of posting straight away.
		ShadowActivity.IntentForResult edit = shadowOf(info).getNextStartedActivityForResult();
		ShareToTwitter twitter = Robolectric.buildActivity(ShareToTwitter.class, edit.intent).setup().get();
		((EditText) twitter.findViewById(R.id.twitter_text)).setText("Look at this");
		twitter.findViewById(R.id.twitter_text_button).performClick();
		// The result ShareToTwitter set is handed back to FileInfo by hand.
		shadowOf(info).callOnActivityResult(edit.requestCode, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());

		// The stub records each share as the network's name, a colon and the text.
		Device.waitFor(() -> copy.shares.contains("twitter: Look at this"));
		// The toast uses the share progress string with the Twitter name filled in.
		Device.waitFor(() -> info.getString(R.string.qtn_qik_share_progress, info.getString(R.string.twitter))
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareByEmailToAPickedContact() throws Exception {
		PhoneContactsProvider.install();
		// A contact with a name and an email address but no phone number; addContact returns its
		// lookup key.
		String lookup = PhoneContactsProvider.addContact(QikApp.cr(), "Bea Lind", null, "bea@mail.example");
		FileInfo info = Robolectric.buildActivity(FileInfo.class, details).setup().get();
		info.findViewById(R.id.share).performClick();
		FileInfoTest.choose(dialog(info, Dialogs.SHARE), SharingEndpoint.ShareTargets.EMAIL);
		// the contact picker answers with the picked contact
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		// Email sharing starts by picking a contact.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The lookup key resolves to the contact URI a picker would return.
		Uri contact = Contacts.lookupContact(QikApp.cr(), Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookup));
		shadowOf(info).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(contact));

		// The picked contact's email address reaches the stub as an email share.
		Device.waitFor(() -> copy.shares.contains("email: bea@mail.example"));
		Device.waitFor(() -> info.getString(R.string.qtn_sharing_with_s, "bea@mail.example")
				.equals(ShadowToast.getTextOfLatestToast()));
	}
}
