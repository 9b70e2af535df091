/*
 * Signs a user in, or uploads a video, under Robolectric, and lets NetworkService fetch
 * capabilities from the stub service over HTTP. The tests check that the stored capabilities equal
 * what the service answers at that moment, and that the QikUtil feature checks agree with them.
 * refresh acts as the system for the one start it needs: it skips queued service intents up to the
 * capabilities one, runs NetworkService with it, advances the main looper 20 s, and polls until
 * the premium preference is set. The second test relies on Device's helpers, which deliver service
 * intents while the upload runs.
 */
package com.obnetra.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obnetra.android.AppFlow;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.SigningIn;
import com.obnetra.android.TestSupport;
import com.obnetra.android.Waiting;
import com.obnetra.android.premium.PremiumStatusStorage;
import com.obnetra.android.record.Device;
import com.obnetra.android.ui.fileinfo.FileInfo;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StreamUploadsCounter;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.ServiceStub;
import com.obnetra.stub.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Job 2: the capabilities the app stores and gates its features on, refreshed from the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesRefreshTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/** The capabilities the service answers the signed-in device now. */
	private static String servicesCapabilities() throws Exception {
		// Asks the service directly with the device id header, so the expected value is the
		// service's current answer for this device.
		HttpURLConnection c = (HttpURLConnection) new URL(Hosts.api2Secure() + "capabilities").openConnection();
		c.setRequestProperty("X-Qik-Device-Id", QikUtil.getDeviceId());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the network service with the next capabilities request the app sent, until they are stored. */
	private static void refresh() {
		Intent caps;
		do {
			// Service intents queued before the capabilities one are thrown away.
			caps = shadowOf(QikApp.context()).getNextStartedService();
		} while (!NetworkService.ACTION_CAPABILITIES.equals(caps.getAction()));
		ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class, caps).create()
				.startCommand(0, 1);
		// the service gathers requests for 20 s before it asks
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// A non-null premium preference is the sign that the answer has been stored.
		Waiting.until("the capabilities", () -> QikPreferences.getPremium() != null);
		service.destroy();
	}

	@Test
	public void afterSignInTheStoredCapabilitiesAreTheServicesAndGateTheFeatures() throws Exception {
		User user = Accounts.add("capa", "capapass7", null, "Capa");
		// Three uploads on the account, which the app's uploads counter must mirror after the
		// refresh.
		user.uploads = 3;
		SigningIn signingIn = AppFlow.signIn(AppFlow.welcome(), "capa", "capapass7");
		AppFlow.await("sign-in", signingIn::isFinishing);
		refresh();

		// The stored form, as text, must equal the raw HTTP body.
		assertEquals(servicesCapabilities(), PremiumStatusStorage.load().toString());
		assertEquals(3, StreamUploadsCounter.getUploadsCount());
		assertTrue(QikUtil.isLimited());
		assertTrue(QikUtil.canUpload());
		assertFalse(QikUtil.isComposingVideoMailAllowed());
		assertFalse(QikUtil.isHDRecordingAllowed());
	}

	@Test
	public void afterAnUploadTheyAreRefreshedAndTheFeaturesFollowThem() throws Exception {
		User user = Device.setUp("capsup");
		Device.networkService();
		try {
			// The first fetch comes before the upgrade, so after the upload only a new request can
			// bring the unlimited capabilities.
			Device.fetchCapabilities();
			assertFalse(QikUtil.isComposingVideoMailAllowed());
			Intent details = Device.recordFromHome(Device.mp4(1000));
			// the user pays on the web meanwhile
			ServiceStub.upgrade(user.username);
			FileInfo info = Robolectric.buildActivity(FileInfo.class, details).setup().get();
			info.findViewById(R.id.upload).performClick();
			// Each poll delivers service intents and advances 1 s, until the server has counted
			// the upload and the stored capabilities are no longer limited.
			Waiting.until("the capabilities after the upload", () -> {
				Device.deliverServiceIntents();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return user.uploads == 1 && !QikUtil.isLimited();
			});

			assertEquals(servicesCapabilities(), PremiumStatusStorage.load().toString());
			assertEquals(1, StreamUploadsCounter.getUploadsCount());
			assertTrue(QikUtil.canUpload());
			assertTrue(QikUtil.isComposingVideoMailAllowed());
			assertTrue(QikUtil.isHDRecordingAllowed());
			assertTrue(QikUtil.isCameraRollUsageAllowed());
		} finally {
			// Runs even when an assert fails, so the next test starts without Device's services
			// and state.
			Device.tearDown();
		}
	}
}
