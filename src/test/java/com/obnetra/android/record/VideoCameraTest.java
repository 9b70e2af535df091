/*
 * Tests of the camera screen in Robolectric, each starting from Device.setUp with a NetworkService
 * created before and destroyed after. The first fakes a last known network location and a GSM
 * cell, records from HomeM2M's record button, and checks the file, the stream row, the pending
 * location and, after a second recording, the pending cell id. The second opens Settings from the
 * camera's menu, plays preference changes through choose and hands the result back to the camera.
 * The third reaches SharingSettings the same way and waits for the autoshare setting to show at
 * Streams.
 */
package com.obnetra.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.ImageButton;

import com.obnetra.android.HomeM2M;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.Settings;
import com.obnetra.android.SharingSettings;
import com.obnetra.android.TestSupport;
import com.obnetra.android.Waiting;
import com.obnetra.android.database.CellId;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.ui.fileinfo.FileInfo;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.Streams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

/**
 * Job 11: recording from the home screen's record button, and the camera's settings round trip;
 * job 14's autoshare setting, reached through the camera's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCameraTest {

	@Before
	public void setUp() {
		TestSupport.reset();
		Device.setUp("alice");
		// Created before any activity, so the camera's binds reach it.
		Device.networkService();
	}

	@After
	public void tearDown() {
		// Destroying the service lets the next test's setUp wait out its sender thread.
		Device.tearDown();
	}

	@Test
	public void recordButtonRecordsToTheVideoDirAndOpensTheStreamDetails() throws Exception {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(52.5);
		here.setLongitude(13.4);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) QikApp.context().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		GsmCellLocation cell = new GsmCellLocation();
		// Only LAC and cell id are set; the check below expects the stored cell data to end with
		// them.
		cell.setLacAndCid(1234, 5678);
		TelephonyManager telephony = (TelephonyManager) QikApp.context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCellLocation(cell);
		shadowOf(telephony).setNetworkOperator("26201");

		HomeM2M home = Robolectric.buildActivity(HomeM2M.class).setup().get();
		home.findViewById(R.id.record_btn).performClick();
		// The intent home started is reused to build the camera, so the camera gets exactly the
		// extras home gave it.
		ActivityController<VideoCamera> controller = Robolectric.buildActivity(VideoCamera.class, shadowOf(home).getNextStartedActivity());
		VideoCamera camera = Device.open(controller);
		// 1000 payload bytes make a 1148-byte file, the size the stream row must then record.
		byte[] mp4 = Device.mp4(1000);
		String path = Device.record(camera, mp4);

		// The recording lands directly in the video directory, not in a subdirectory.
		assertEquals(QikUtil.getVideoDir(), new File(path).getParent());
		Intent details = shadowOf(camera).getNextStartedActivity();
		assertEquals(FileInfo.class.getName(), details.getComponent().getClassName());
		assertEquals(path, details.getStringExtra(FileInfo.STREAM_FILENAME));
		StreamMetadataImpl stream = StreamMetadataDao.getEntryByFilename(path);
		assertEquals(camera.getCurrentStreamClientId(), stream.getStreamId());
		assertEquals(mp4.length, stream.getSize());
		// Fully qualified because android.location.Location is already imported for the fix set
		// above.
		com.obnetra.android.database.Location[] locations = DB.getInstance().getPendingLocations();
		assertEquals(1, locations.length);
		assertEquals(stream.getStreamId(), locations[0].streamId);
		// The latitude is stored as the text "52.5", taken from the location set above.
		assertEquals("52.5", locations[0].lt);

		// back from the details to the camera; its next recording (a new file name) also
		// carries the cell
		controller.pause().resume();
		// Real time passes here, not main-looper time, before the second recording.
		Thread.sleep(1000);
		String second = Device.record(camera, mp4);
		// Only the first pending cell id is checked, and it must belong to the second recording.
		CellId[] cells = DB.getInstance().getPendingCellIds();
		assertEquals(StreamMetadataDao.getEntryByFilename(second).getStreamId(), cells[0].streamId);
		// On failure the message shows the stored cell data.
		assertTrue(cells[0].data, cells[0].data.endsWith("LAC:1234;CellID:5678"));
	}

	/** The quality and privacy chosen in Settings are what the camera uses on return; HD is premium. */
	@Test
	public void settingsChangeQualityAndPrivacyForTheNextRecording() throws Exception {
		ActivityController<VideoCamera> controller = Robolectric.buildActivity(VideoCamera.class,
				new Intent().putExtra("mode", 0));
		VideoCamera camera = Device.open(controller);
		// the settings button opens the camera's menu, whose entry opens Settings for a result
		camera.findViewById(R.id.settings_button).performClick();
		// clickMenuItem returns false unless the activity handled item 3, so a wrong menu fails
		// here.
		assertTrue(shadowOf(camera).clickMenuItem(3));
		ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), request.intent.getComponent().getClassName());
		// The camera stays paused while Settings covers it and is resumed only after the result
		// comes back.
		controller.pause();
		Settings settings = Robolectric.buildActivity(Settings.class, request.intent).setup().get();

		// HD without premium: the premium page instead, and nothing stored
		assertFalse(choose(settings, QikPreferences.RECORD_QUALITY_KEY, "1"));
		assertEquals(PremiumScreen.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertEquals("0", QikPreferences.getString(QikPreferences.RECORD_QUALITY_KEY));

		TestSupport.storePremium();
		// With premium stored, the same choice of quality 1 is accepted and stored.
		assertTrue(choose(settings, QikPreferences.RECORD_QUALITY_KEY, "1"));
		assertTrue(choose(settings, QikPreferences.RECORD_PRIVACY_KEY, true));
		settings.finish();
		// The test finishes Settings and passes its result code and intent to the camera by hand,
		// as Robolectric does not deliver results between activities.
		shadowOf(camera).callOnActivityResult(request.requestCode,
				shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(R.drawable.record_icon_public,
				shadowOf(((ImageButton) camera.findViewById(R.id.privacy)).getDrawable()).getCreatedFromResId());
		// Resuming after the result, then 200 ms of main-looper time, lets the camera apply the
		// settings before the start click.
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		camera.findViewById(R.id.start_button).performClick();
		// Quality 1, accepted above, must set the recorder to 1280 by 720.
		assertEquals(1280, Device.recorder(camera).getVideoWidth());
		assertEquals(720, Device.recorder(camera).getVideoHeight());
	}

	/** Home, record, the camera's menu, Settings, Sharing settings: Facebook autoshare on, then off. */
	@Test
	public void sharingSettingsTurnFacebookAutoshareOnAndOffAtTheService() throws Exception {
		HomeM2M home = Robolectric.buildActivity(HomeM2M.class).setup().get();
		home.findViewById(R.id.record_btn).performClick();
		VideoCamera camera = Device.open(Robolectric.buildActivity(VideoCamera.class, shadowOf(home).getNextStartedActivity()));
		camera.findViewById(R.id.settings_button).performClick();
		assertTrue(shadowOf(camera).clickMenuItem(3));
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(camera).getNextStartedActivityForResult().intent).setup().get();
		// the fifth row: Sharing settings
		settings.getListView().performItemClick(null, 4, 0);
		SharingSettings sharing = Robolectric.buildActivity(SharingSettings.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		String user = QikPreferences.getUsername();
		// The first tap turns Facebook autoshare on; the wait ends once Streams shows it on and no
		// setting is left pending, so it was sent and accepted.
		Waiting.tap(sharing, "facebookAutoshare");
		Device.waitFor(() -> Streams.autoshare(user, "facebook") && !QikPreferences.hasPendingAutosharingSetting("facebookAutoshare"));
		// The second tap turns it off, checked the same way.
		Waiting.tap(sharing, "facebookAutoshare");
		Device.waitFor(() -> !QikPreferences.hasPendingAutosharingSetting("facebookAutoshare") && !Streams.autoshare(user, "facebook"));
	}

	/** What a ListPreference or CheckBoxPreference does with the user's choice. */
	@SuppressWarnings("deprecation")
	static boolean choose(Settings settings, String key, Object value) {
		// The listener decides first, as on a real click; the value is stored only if it accepts
		// or there is no listener.
		Preference preference = settings.findPreference(key);
		Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
		if (listener != null && !listener.onPreferenceChange(preference, value)) {
			return false;
		}
		// value must be a String for a ListPreference and a Boolean otherwise; any other
		// preference type fails the cast below.
		if (preference instanceof ListPreference) {
			((ListPreference) preference).setValue((String) value);
		} else {
			((CheckBoxPreference) preference).setChecked((Boolean) value);
		}
		return true;
	}
}
