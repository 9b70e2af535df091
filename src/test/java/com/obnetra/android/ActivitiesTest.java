/*
 * A Robolectric test that launches every activity declared in the manifest, each from the intent
 * its starter would send, and checks a view or preference that is its own. Every launch goes
 * through show, which records the activity's class in shown. The final step compares shown with
 * the manifest's activity list minus ELSEWHERE, so a newly declared activity fails the test until
 * it is launched here or listed there. setUp puts a user and device id in place and makes binds to
 * NetworkService connect to a created instance.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import com.obnetra.android.contacts.ContactListTab;
import com.obnetra.android.contacts.PhoneContactsProvider;
import com.obnetra.android.contacts.RecentCallsTab;
import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.m2m.activity.InCallScreen;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.m2m.activity.Main;
import com.obnetra.android.m2m.activity.OutCallScreen;
import com.obnetra.android.m2m.activity.UserNotAvailableActivity;
import com.obnetra.android.m2m.activity.VideoChatSummary;
import com.obnetra.android.m2m.activity.VideoMail;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.vod.VodActivity;
import com.obnetra.android.premium.PaymentResult;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.record.VideoCamera;
import com.obnetra.android.ui.ShareToTwitter;
import com.obnetra.android.ui.fileinfo.FileInfo;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.util.stat.frontend.StatsManagerActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every activity the manifest declares, created from the intent its starter sends, signed in as
 * SigningIn leaves the app, shows its own views.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	/** Shown by LauncherTest, or not shown here: */
	private static final Set<String> ELSEWHERE = new HashSet<String>(Arrays.asList(
			HomeM2M.class.getName(), Welcome.class.getName(),
			SigningIn.class.getName(), // connects to the edge server on resume
			M2MContacts.class.getName(), // Robolectric's TabHost starts no tab activity, its tab listener needs one
			InCallScreen.class.getName(), Main.class.getName())); // need the engine's current call
	/**
	 * This is the Robolectric application context that every intent here is built against.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A TreeSet keeps the names sorted, so the failure message lists the two sets in the same
	 * order.
	 */
	private final Set<String> shown = new TreeSet<String>();

	@Before
	public void setUp() {
		TestSupport.reset();
		// The username and device id set here are what the screens read as the signed-in user.
		QikPreferences.setUsername("alice");
		QikPreferences.setDeviceId("device-1");
		PhoneContactsProvider.install();
		// the system hands a bound client the service's binder
		Intent ns = new Intent(app, NetworkService.class);
		// Any bindService for NetworkService now connects right away to the binder of a service
		// created here.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ns, ns.getComponent(),
				Robolectric.buildService(NetworkService.class, ns).create().get().onBind(ns));
	}

	/**
	 * AppFlow.launch starts the service stub, runs the activity through resume and idles the main
	 * looper before the class is recorded.
	 */
	private Activity show(Intent intent) {
		Activity a = AppFlow.launch(intent);
		shown.add(a.getClass().getName());
		return a;
	}

	private Activity show(Class<? extends Activity> c) {
		return show(new Intent(app, c));
	}

	/**
	 * Throws if the view is missing or is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String header(Activity a) {
		return text(a, R.id.headerLabel);
	}

	private static void hasPreference(Activity a, String key) {
		// The key doubles as the assertion message, so a failure names the missing preference.
		assertNotNull(key, ((PreferenceActivity) a).findPreference(key));
	}

	@Test
	public void everyDeclaredActivityShowsItsScreen() throws Exception {
		// SignIn hides the email field that SignUp shows.
		assertEquals(View.GONE, show(SignIn.class).findViewById(R.id.email).getVisibility());
		assertEquals(View.VISIBLE, show(SignUp.class).findViewById(R.id.email).getVisibility());
		// UpdateAvailable gets the NEED_UPDATE_APP action and the store link that its starter
		// sends.
		Activity a = show(new Intent(app, UpdateAvailable.class).setAction("NEED_UPDATE_APP")
				.putExtra("link", "market://details?id=" + app.getPackageName()));
		assertNotNull(a.findViewById(R.id.btn_gomarket));
		assertTrue(show(VerificationActivity.class).findViewById(R.id.country_spinner).isShown());
		hasPreference(show(DevLab.class), "default_user");

		assertTrue(show(ContactListTab.class).findViewById(R.id.contactList_list) instanceof ListView);
		assertTrue(show(RecentCallsTab.class).findViewById(R.id.contactList_list) instanceof ListView);
		assertNotNull(show(DialpadActivity.class).findViewById(R.id.dialpad_callText));
		a = show(new Intent(app, OutCallScreen.class).putExtra("display_name", "Bob Example")
				.putExtra("qik_id", "bob").putExtra("phone", "+15550100"));
		assertEquals("Bob Example", text(a, R.id.recipient));
		assertEquals(app.getString(R.string.qtn_qik_call_esteblishingConnection), text(a, R.id.textout));
		a = show(new Intent(app, VideoChatSummary.class).putExtra("sessionTime", "0:01:05"));
		assertTrue(text(a, R.id.session_time).endsWith("0:01:05"));
		// UserNotAvailableActivity and, further down, Compose and PremiumScreen are started
		// through their own static helpers. The intent that was sent is then taken off the queue
		// and shown.
		UserNotAvailableActivity.showNotAvailableScreen(a, "+15550100", "Bob Example", "bob", null, "vm.from_vc.rejected");
		assertEquals("Bob Example", text(show(shadowOf(a).getNextStartedActivity()), R.id.recipient));

		a = show(new Intent(app, VideoMail.class).setAction("com.obnetra.android.intent.SHOW_INBOX"));
		assertEquals(app.getString(R.string.home_messaging_title), header(a));
		assertEquals(app.getString(R.string.video_mail_noMessages), text(show(Inbox.class), android.R.id.empty));
		assertEquals(app.getString(R.string.outbox_empty_text), text(show(Outbox.class), android.R.id.empty));
		Compose.composeMessage(a, "bob@example.com", "", null);
		assertEquals("bob@example.com", text(show(shadowOf(a).getNextStartedActivity()), R.id.contact));
		a = show(new Intent(app, VodActivity.class).putExtra(VodActivity.STREAM_UUID_KEY, "uuid-1")
				.putExtra(VodActivity.SOURCE_NAME_KEY, VodActivity.SOURCE_MAIL_INBOX));
		assertEquals(app.getString(R.string.footer_inbox), header(a));
		assertTrue(show(new Intent(app, ViewVideo.class).putExtra("videofilename", "/sdcard/a.mp4"))
				.findViewById(R.id.videoview) instanceof VideoView);

		a = show(new Intent(app, VideoCamera.class).putExtra("mode", 0));
		assertTrue(a.findViewById(R.id.start_button).isShown());
		assertTrue(a.findViewById(R.id.privacy).isShown());
		a = show(new Intent(app, FileInfo.class).putExtra(FileInfo.STREAM_FILENAME, "/sdcard/a.mp4")
				.putExtra(FileInfo.LAUNCHED_FROM_VIEWFINDER, true).putExtra("duration", "0:05"));
		assertEquals(app.getString(R.string.fileinfo), header(a));
		assertEquals("0:05", text(a, R.id.duration));
		assertNotNull(show(ShareToTwitter.class).findViewById(R.id.twitter_text));
		assertEquals(app.getString(R.string.home_gallery_title), header(show(GalleryTab.class)));
		assertEquals(app.getString(R.string.home_gallery_title),
				header(show(new Intent(app, QikGallery.class).putExtra("mode", QikGallery.MODE_PICK))));

		PremiumScreen.showPremiumPage(a, "home.banner");
		a = show(shadowOf(a).getNextStartedActivity());
		assertEquals(app.getString(R.string.qik_premium), header(a));
		assertTrue(a.findViewById(R.id.webview) instanceof WebView);
		a = show(new Intent(app, PaymentResult.class).putExtra("success", false));
		assertEquals(app.getString(R.string.payment_result_title_failed), text(a, R.id.congrats));

		hasPreference(show(Settings.class), "quality");
		hasPreference(show(M2MSettings.class), "ringtone");
		hasPreference(show(SharingSettings.class), "twitterEditText");
		// SocialSettings holds exactly one preference for each social network endpoint.
		assertEquals(SharingEndpoint.SOCIAL_NETWORKS.length,
				((PreferenceActivity) show(SocialSettings.class)).getPreferenceScreen().getPreferenceCount());
		hasPreference(show(PrivacySettings.class), "advanced_privacy");
		hasPreference(show(ShortcutsSettings.class), "add_contact");
		// The trace settings screen is reached by its action, resolved through the package manager
		// to the component the manifest declares for it.
		Intent trace = new Intent("android.intent.action.TRACE_SETTINGS");
		trace.setComponent(trace.resolveActivity(app.getPackageManager()));
		hasPreference(show(trace), "traceduration");
		assertNotNull(show(StatsManagerActivity.class).findViewById(R.id.start_plan));

		Set<String> declared = new TreeSet<String>();
		for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			declared.add(info.name);
		}
		// Activities listed in ELSEWHERE are removed so the remaining manifest entries must match
		// the shown set exactly.
		declared.removeAll(ELSEWHERE);
		assertEquals(declared, shown);
	}
}
