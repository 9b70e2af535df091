/*
 * Checks that QikUtil's licence and premium gates stay closed while no capabilities are stored,
 * open as the capabilities saved through PremiumStatusStorage say, and close again once
 * dropUserData forgets the user.
 */
package com.obnetra.android.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnetra.android.TestSupport;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.PremiumStatusStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence and premium gates of QikUtil, which read the capabilities the service sent. */
@RunWith(RobolectricTestRunner.class)
public class QikUtilPremiumTest {

	@Before
	public void setUp() {
		// Resets shared state before each test, so capabilities saved by one test cannot open the
		// gates in the next.
		TestSupport.reset();
	}

	@Test
	public void restrictiveWhileNoCapabilitiesAreStored() {
		// With nothing stored, every gate gives the restrictive answer, isAlwaysPremium and
		// isFreePremium included.
		assertTrue(QikUtil.isLimited());
		assertFalse(QikUtil.canUpload());
		assertFalse(QikUtil.isComposingVideoMailAllowed());
		assertFalse(QikUtil.isCameraRollUsageAllowed());
		assertFalse(QikUtil.isHDRecordingAllowed());
		assertFalse(QikUtil.is3DRecordingAllowed());
		assertFalse(QikUtil.isAlwaysPremium());
		assertFalse(QikUtil.isFreePremium());
	}

	@Test
	public void followsStoredCapabilitiesAndForgetsThemForTheNextUser() throws Exception {
		// Mail, camera roll, upload and HD are all true here, and uploads are not limited
		// (is_limited false, max_limit null), so each gate below should open.
		PremiumStatusStorage.save(Capabilities.build("{\"video_mail\":true,\"camera_roll_usage\":true,"
				+ "\"video_upload_options\":{\"current_count\":1,\"is_limited\":false,\"max_limit\":null},"
				+ "\"video_upload\":true,\"hd_video_recording\":true}"));
		assertFalse(QikUtil.isLimited());
		assertTrue(QikUtil.canUpload());
		assertTrue(QikUtil.isComposingVideoMailAllowed());
		assertTrue(QikUtil.isCameraRollUsageAllowed());
		assertTrue(QikUtil.isHDRecordingAllowed());
		// No 3D camera on this device, so 3D stays off even for a premium user.
		assertFalse(QikUtil.is3DRecordingAllowed());

		// This must also drop the stored capabilities, so the gates fall back to the closed
		// answers of the first test.
		QikUtil.dropUserData();
		assertTrue(QikUtil.isLimited());
		assertFalse(QikUtil.canUpload());
		assertFalse(QikUtil.isComposingVideoMailAllowed());
	}
}
