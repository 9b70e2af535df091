/*
 * Checks where the launcher intent leads, depending on whether a device id is stored. launch
 * resolves the launcher intent through the package manager, asserts that it targets HomeM2M and
 * starts HomeM2M with it. opens clicks a view and returns the class name of the activity that
 * click started, so every assertion compares class names. Signed off, HomeM2M finishes and hands
 * over to Welcome. Signed in, it stays, and its buttons and premium banner each open their own
 * screen.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.m2m.activity.VideoMail;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.record.VideoCamera;
import com.obnetra.android.utilities.QikPreferences;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher intent, the signed-off hand-over to Welcome and the screens the home and Welcome buttons open. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	private static Activity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Asserting the component here fails the test early if the manifest's launcher entry
		// points at another activity.
		assertEquals(HomeM2M.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(HomeM2M.class, launcher).setup().get();
	}

	/** Clicks the view and returns the class name of the activity it started. */
	private static String opens(Activity activity, View button) {
		// performClick returns false when the view has no click listener, so a button without a
		// handler fails here rather than on a null intent below.
		assertTrue(button.performClick());
		// getNextStartedActivity removes the intent it returns, so consecutive calls to opens each
		// see only the activity from their own click.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void signedOffLauncherHandsOverToWelcomeWhoseButtonsOpenSignInAndSignUp() {
		Activity home = launch();
		// reset leaves no device id stored, so the home screen finishes itself during setup and
		// starts Welcome instead.
		assertTrue(home.isFinishing());
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());

		Welcome welcome = Robolectric.buildActivity(Welcome.class, next).setup().get();
		assertFalse(welcome.isFinishing());
		assertEquals(SignUp.class.getName(), opens(welcome, welcome.findViewById(R.id.create)));
		ArrayList<View> signIn = new ArrayList<View>();
		// The sign-in control is found by its text, not by an id; the first view whose text
		// contains that string is the one clicked.
		welcome.getWindow().getDecorView().findViewsWithText(signIn,
				welcome.getString(R.string.qtn_sign_in_with_your_qik_account), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(SignIn.class.getName(), opens(welcome, signIn.get(0)));
	}

	@Test
	public void welcomeAboutMenuShowsTheVersion() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// Menu.FIRST + 1 is the item id of the about entry; clickMenuItem returns true only when
		// the activity handled it.
		assertTrue(shadowOf(welcome).clickMenuItem(android.view.Menu.FIRST + 1));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void signedInLauncherStaysHomeAndItsButtonsOpenTheirScreens() {
		// Storing a device id is what makes HomeM2M treat the user as signed in here.
		QikPreferences.setDeviceId("device-1");
		Activity home = launch();
		assertFalse(home.isFinishing());
		// A null here shows the home screen started nothing by itself, so every intent read
		// afterwards comes from a click.
		assertNull(shadowOf(home).getNextStartedActivity());

		assertEquals(M2MContacts.class.getName(), opens(home, home.findViewById(R.id.video_chat_btn)));
		assertEquals(VideoMail.class.getName(), opens(home, home.findViewById(R.id.video_mail_btn)));
		assertEquals(VideoCamera.class.getName(), opens(home, home.findViewById(R.id.record_btn)));
		assertEquals(GalleryTab.class.getName(), opens(home, home.findViewById(R.id.video_gallery_btn)));
		// no capabilities stored: the user is limited and the banner offers premium
		View banner = home.findViewById(R.id.premium_banner);
		assertTrue(banner.isClickable());
		assertEquals(home.getString(R.string.homescreen_premium_setup),
				((TextView) home.findViewById(R.id.premium_banner_title)).getText().toString());
		assertEquals(PremiumScreen.class.getName(), opens(home, banner));
	}
}
