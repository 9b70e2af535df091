/*
 * A Robolectric test that opens the dev lab for a signed-off user and flips its stage switch
 * through the TOGGLE_STAGE_MODE confirmation. The test builds DevLab directly and checks that it
 * stays open with Production as the summary. It then taps stage_mode, confirms the dialog, and
 * checks that Status and Hosts now point at the stage hosts while the user stays signed off and
 * the dev lab finishes.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QikUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 8: the dev lab, which a signed-off user opens from Welcome's menu, and its stage switch, confirmed in the TOGGLE_STAGE_MODE dialog. */
@RunWith(RobolectricTestRunner.class)
public class DevLabStageTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void signedOffUserSwitchesToStage() {
		// The activity is built directly rather than through AppFlow, so no service stub is
		// started.
		DevLab devLab = Robolectric.buildActivity(DevLab.class, new Intent(QikApp.context(), DevLab.class)).setup().get();
		assertFalse(devLab.isFinishing());
		// No started activity means the dev lab does not redirect a signed-off user.
		assertNull(shadowOf(devLab).getNextStartedActivity());
		assertEquals("Production", devLab.findPreference("stage_mode").getSummary());

		// Tapping the preference opens the confirmation dialog, and its positive button applies
		// the switch.
		Waiting.tap(devLab, "stage_mode");
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();

		assertTrue(Status.isStage());
		assertEquals("http://stage.vidshare.example/api2/", Hosts.api2());
		assertEquals("edge2.stage.vidshare.example", Hosts.edge());
		assertFalse(QikUtil.isSignedIn());
		assertTrue(devLab.isFinishing());
	}
}
