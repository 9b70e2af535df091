/*
 * Static helpers that make Robolectric look like a signed-in phone for recording tests, and then
 * drive a recording. setUp must come first: it waits out any leftover sender thread, registers a
 * user with ServiceStub and fakes storage and a back camera. networkService creates one
 * NetworkService per test and routes binds to it, deliverServiceIntents hands it the intents the
 * app started, and waitFor combines both with main-looper idling while it polls a condition. open,
 * record and recordFromHome click through VideoCamera while the test writes the recorder's output
 * file itself, and tearDown destroys the service so the next test builds a new one.
 */
package com.obnetra.android.record;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.Waiting;
import com.obnetra.android.database.DB;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.PremiumStatusStorage;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.ServiceStub;
import com.obnetra.stub.User;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

/**
 * What a phone gives the recording code that Robolectric does not set up by itself: a signed-in
 * user (as SigningIn leaves it), mounted storage with free space, a back camera, the system
 * starting and binding NetworkService, and the file a media recorder would have written.
 */
public final class Device {

	private Device() {
	}

	/**
	 * A new user of the service stand-in, signed in on this phone as SigningIn leaves it (the
	 * device id the service gave, the user name); a back camera; mounted storage with free space.
	 */
	public static User setUp(String name) {
		// a NetworkService an earlier test destroyed keeps its sender thread until that sees the stop;
		// it would take this test's database updates and streams
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for up to 10 s, failing the test instead of hanging if the thread
		// never ends.
		while (Waiting.threadRuns("SenderThread")) {
			assertTrue("an earlier test's sender thread still runs", System.currentTimeMillis() < end);
			LockSupport.parkNanos(20000000);
		}
		ServiceStub.start();
		// The nanoTime suffix gives every call a new user name even when tests pass the same name,
		// so accounts never collide.
		User user = Accounts.add(name + "-" + System.nanoTime(), "secret1", null, name);
		// Only the device id and the username are stored; no password is set.
		QikPreferences.setDeviceId(ServiceStub.signIn(user.username));
		QikPreferences.setUsername(user.username);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers a million blocks at the root, half of them free and available.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 is the only camera and faces back.
		ShadowCamera.addCameraInfo(0, back);
		return user;
	}

	/** The capabilities the service gives, fetched as after signing in: each fetch stores new ones. */
	public static void fetchCapabilities() throws Exception {
		// The old object is kept so the wait below can tell a newly stored one by identity, even
		// when its contents are equal.
		Capabilities before = PremiumStatusStorage.load();
		NetworkService.sendUpdateCapabilitiesIntent(true);
		// waitFor also delivers the started capabilities intent to NetworkService, which is what
		// actually runs the fetch.
		waitFor(() -> PremiumStatusStorage.load() != null && PremiumStatusStorage.load() != before);
	}

	/**
	 * Held across calls within one test and cleared only by tearDown; a test that skips tearDown
	 * leaves its service answering the next test's binds.
	 */
	private static ServiceController<NetworkService> networkService;

	/** Creates NetworkService as the system does on the first bind, and answers binds with it. */
	public static NetworkService networkService() {
		// Built once, so every bind and every delivered intent reaches the same instance.
		if (networkService == null) {
			networkService = Robolectric.buildService(NetworkService.class).create();
			ShadowApplication app = shadowOf(QikApp.context());
			// Registering the binder from onBind for this component makes bindService calls from
			// app code connect to this instance.
			app.setComponentNameAndServiceForBindService(new ComponentName(QikApp.context(), NetworkService.class),
					networkService.get().onBind(null));
		}
		return networkService.get();
	}

	/** Delivers the intents the app started NetworkService with, as the system would. */
	public static void deliverServiceIntents() {
		ShadowApplication app = shadowOf(QikApp.context());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			// Intents for any other service are taken off the queue and dropped.
			if (NetworkService.class.getName().equals(intent.getComponent().getClassName())) {
				networkService().onStartCommand(intent, 0, 0);
			}
		}
	}

	public static void tearDown() {
		if (networkService != null) {
			// Destroying the service lets its sender thread see the stop; the next setUp waits for
			// that thread to end.
			networkService.destroy();
			networkService = null;
		}
	}

	/** Runs the main looper (and pending service starts) until the condition holds or 10 s pass. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Each round delivers started service intents, runs main-looper tasks, then sleeps 20 ms
		// so background threads can progress; the 10 s limit is checked only after the condition
		// fails.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			deliverServiceIntents();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A small MP4 as a recorder writes it: ftyp, mdat with the given payload, then moov. */
	public static byte[] mp4(int payload) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Box sizes include their own header: ftyp is 4 size bytes, 8 for type and major brand, 4
		// for the minor version and 8 for compatible brands, 24 in all.
		out.writeInt(24);
		out.writeBytes("ftypisom");
		out.writeInt(0);
		out.writeBytes("isommp42");
		// mdat is its 8 header bytes plus the payload; for payload 1000 the whole file is 24 +
		// 1008 + 116 = 1148 bytes.
		out.writeInt(8 + payload);
		out.writeBytes("mdat");
		for (int i = 0; i < payload; i++) {
			// write keeps only the low 8 bits, so the payload is a varying byte pattern, not
			// zeros.
			out.write(i * 31 + (i >> 8));
		}
		// moov holds only an mvhd box of 8 header bytes and 100 zero bytes, 108 in all, so moov
		// with its own header is 116.
		out.writeInt(8 + 108);
		out.writeBytes("moov");
		out.writeInt(108);
		out.writeBytes("mvhd");
		out.write(new byte[100]);
		return bytes.toByteArray();
	}

	/** The window shows the camera's preview surface. */
	public static VideoCamera open(ActivityController<VideoCamera> controller) {
		// setup runs the activity through resume; the preview's surface callbacks are then called
		// by hand, followed by a 640x480 size change and 200 ms of main-looper time for posted
		// work.
		VideoCamera camera = controller.setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(camera.mVideoPreview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 640, 480);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return camera;
	}

	public static ShadowMediaRecorder recorder(VideoCamera camera) {
		// Read by reflection from the camera's mMediaRecorder field.
		MediaRecorder recorder = ReflectionHelpers.getField(camera, "mMediaRecorder");
		return shadowOf(recorder);
	}

	/**
	 * Records with the camera's start and stop buttons, the recorder's file being the given MP4,
	 * and returns that file.
	 */
	public static String record(final VideoCamera camera, byte[] mp4) throws Exception {
		// The stream id before the click lets the wait below tell when the start has made a new
		// stream.
		final int previous = camera.getCurrentStreamClientId();
		camera.findViewById(R.id.start_button).performClick();
		// Read right after the click, so the start must already have given the recorder its output
		// file.
		String path = recorder(camera).getOutputPath();
		waitFor(() -> camera.getCurrentStreamClientId() != previous
				&& DB.getInstance().getProperty(camera.getCurrentStreamClientId(), "privacy") != null);
		// The whole MP4 is written at once from offset 0.
		write(path, mp4, 0, mp4.length);
		// over the seconds a recorder writes, a camera that may upload takes each whole 32 KiB of it
		waitFor(() -> !QikUtil.canUpload() || mp4.length - (int) ReflectionHelpers.getField(camera, "mFileChannelPosition") <= 32832);
		// stop is enabled a few seconds after the start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		camera.findViewById(R.id.stop_button).performClick();
		return path;
	}

	/**
	 * Records the MP4 with a camera opened as the home screen opens it and returns the intent with
	 * which the camera then opens the stream's details, which cover (pause) the camera.
	 */
	public static Intent recordFromHome(byte[] mp4) throws Exception {
		ActivityController<VideoCamera> controller = Robolectric.buildActivity(VideoCamera.class, new Intent().putExtra("mode", 0));
		record(open(controller), mp4);
		// Pausing matches the details covering the camera; the started activity is read
		// afterwards, and is null if the camera started none.
		controller.pause();
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	/** Writes bytes at the given offset of the file the recorder was given. */
	public static void write(String path, byte[] data, int from, int to) throws IOException {
		// to is an end index, not a length: write(path, data, 0, data.length) writes everything,
		// while from 100 to 200 writes bytes 100 to 199 at file offset 100, so a file can be
		// filled in steps.
		RandomAccessFile file = new RandomAccessFile(path, "rw");
		try {
			file.seek(from);
			file.write(data, from, to - from);
		} finally {
			// Closed in finally, so a failed seek or write does not leave the file open.
			file.close();
		}
	}
}
