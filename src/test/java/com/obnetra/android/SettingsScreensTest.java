/*
 * Opens each settings screen the way the app opens it, through Settings.showSettingsActivity or
 * the DialogAction intents. It taps or fills a preference, then reads the value back through the
 * getter the rest of the app uses, so a key that differs between a screen and its getter fails
 * here. choose and type drive list and edit-text dialogs and idle the main looper before anything
 * is asserted. setUp stores a username and device id so the screens see a signed-in user. The
 * social test instead starts ServiceStub and signs in there to get its device id.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.ui.dialogs.DialogAction;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.ServiceStub;
import com.obnetra.stub.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: the settings screens open from their starters and store what the app reads back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private QikApp app;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = QikApp.context();
		QikPreferences.setUsername("alice");
		QikPreferences.setDeviceId("device-1");
	}

	/** Picks the entry of a list preference's dialog. */
	private static void choose(PreferenceActivity screen, String key, int entry) {
		// Waiting.tap opens the preference's dialog, and the newest AlertDialog is taken to be
		// that dialog.
		Waiting.tap(screen, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		// Idling the main looper lets queued callbacks run before the caller reads the stored
		// value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into an edit-text preference's dialog and confirms. */
	private static void type(PreferenceActivity screen, String key, String text) {
		Waiting.tap(screen, key);
		ShadowAlertDialog.getLatestAlertDialog().<EditText>findViewById(android.R.id.edit).setText(text);
		// Only the positive button makes an EditTextPreference save; setting the text alone stores
		// nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screensOpenFromTheirStartersAndStoreWhatTheAppReads() throws Exception {
		Activity caller = Robolectric.setupActivity(Activity.class);
		Settings.showSettingsActivity(caller);
		Settings settings = AppFlow.next(caller);
		// One tap must leave isPublic true, so this key starts false; entry index 1 of the
		// precision list must store "street".
		Waiting.tap(settings, QikPreferences.RECORD_PRIVACY_KEY);
		choose(settings, QikPreferences.LOCATION_PRECISION_KEY, 1);
		assertTrue(QikPreferences.isPublic());
		assertEquals("street", QikPreferences.getPrecision());

		M2MSettings m2m = AppFlow.launch(DialogAction.M2M_INTENT);
		Waiting.tap(m2m, "contacts_sync");
		// A single tap turns contact sync off, so it starts enabled.
		assertFalse(QikPreferences.isContactSyncEnabled());

		PrivacySettings privacy = AppFlow.launch(DialogAction.PRIVACY_INTENT);
		// Anonymous calls start allowed, and the advanced_privacy tap turns them off, so
		// QikUtil.isAnonymousCallAllowed depends on that key.
		assertTrue(QikUtil.isAnonymousCallAllowed());
		Waiting.tap(privacy, "advanced_privacy");
		assertFalse(QikUtil.isAnonymousCallAllowed());

		SharingSettings sharing = AppFlow.launch(DialogAction.SHARING_INTENT);
		Waiting.tap(sharing, QikPreferences.NEED_TO_EDIT_TWITTER_TEXT);
		type(sharing, QikPreferences.FACEBOOK_TEXT, "my video");
		assertTrue(QikUtil.needToEditTwitterText());
		assertEquals("my video", QikPreferences.getFacebookText());
	}

	@Test
	public void socialSettingsShowTheNetworksTheServiceReports() throws Exception {
		// The stub must be running before ServiceStub.signIn, whose returned device id is stored
		// below.
		ServiceStub.start();
		User user = Accounts.add("sol", "solpass7", null, "Sol");
		user.networks.put("twitter", 1);
		QikPreferences.setUsername("sol");
		QikPreferences.setDeviceId(ServiceStub.signIn("sol"));
		QikPreferences.setProfileUrl("http://vidshare.example/m/u/sol");
		// This first screen only sets off the fetch; the wait ends once the reported availability
		// of 1 for twitter is stored.
		Robolectric.buildActivity(SocialSettings.class, DialogAction.SOCIAL_INTENT).setup();
		AppFlow.await("the networks", () -> QikPreferences.getNetworkAvailability("twitter") == 1);
		// After the fetch the networks are not dirty; the profile-page row clicked below sets them
		// dirty again.
		assertFalse(QikPreferences.areSocialNetworksDirty());

		SocialSettings social = AppFlow.launch(DialogAction.SOCIAL_INTENT);
		String[] names = SharingEndpoint.ShareTargets.getNetworkNames();
		for (int i = 0; i < SharingEndpoint.SOCIAL_NETWORKS.length; i++) {
			CheckBoxPreference network = (CheckBoxPreference) social.getPreferenceScreen().getPreference(i);
			assertEquals(names[i], network.getTitle());
			// The first preferences line up with SOCIAL_NETWORKS by index, and only the network
			// the account reports is checked; names[i] serves as the failure message.
			assertEquals(names[i], "twitter".equals(SharingEndpoint.SOCIAL_NETWORKS[i]), network.isChecked());
		}
		// the networks are set up on the profile page, so they are fetched again afterwards
		social.getListView().performItemClick(null, SharingEndpoint.SOCIAL_NETWORKS.length, 0);
		assertEquals(Uri.parse("http://vidshare.example/m/u/sol"), shadowOf(social).getNextStartedActivity().getData());
		assertTrue(QikPreferences.areSocialNetworksDirty());
	}

	@Test
	public void devScreensOpenFromTheirIntentsAndStoreWhatSignInAndCallsRead() throws Exception {
		DevLab devLab = AppFlow.launch(new Intent(app, DevLab.class));
		type(devLab, "default_user", "bob");
		Waiting.tap(devLab, "auto_answer");
		assertEquals("bob", DevLab.getDefaultUser());
		assertTrue(QikUtil.isAutoAnswerOn());

		Intent trace = new Intent("android.intent.action.TRACE_SETTINGS");
		// This screen is reached only through its action, so the component is resolved through the
		// package manager and set on the intent before AppFlow.launch.
		trace.setComponent(app.getPackageManager().resolveActivity(trace, 0).getComponentInfo().getComponentName());
		TraceSettings traceSettings = AppFlow.launch(trace);
		// The duration is stored as a string preference, so it reads back as "30".
		type(traceSettings, "traceduration", "30");
		assertEquals("30", QikUtil.getStringPreference("traceduration"));
	}

	@Test
	public void onlyAnUnlimitedUserStoresAChosenRingtone() throws Exception {
		Uri chosen = Uri.parse("content://media/internal/audio/media/7");
		M2MSettings limited = AppFlow.launch(DialogAction.M2M_INTENT);
		// With no capabilities stored, the ringtone preference is disabled.
		assertFalse(limited.findPreference(QikPreferences.CHAT_RINGTONE_KEY).isEnabled());

		TestSupport.storePremium();
		// A second screen is launched after the capabilities are stored rather than reusing the
		// first one.
		M2MSettings m2m = AppFlow.launch(DialogAction.M2M_INTENT);
		Waiting.tap(m2m, QikPreferences.CHAT_RINGTONE_KEY);
		Intent picker = shadowOf(m2m).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// receiveResult runs the screen's result handling, which must store the picked URI for
		// getRingtoneUri.
		shadowOf(m2m).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
		assertEquals(chosen, QikPreferences.getRingtoneUri());
	}
}
