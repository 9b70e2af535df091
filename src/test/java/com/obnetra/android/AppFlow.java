/*
 * Drives the app through its screens the way a user would, for the Robolectric tests. launch
 * starts the service stub, builds the named activity through onResume and idles the main looper.
 * started and next poll the activity's queue of started intents through await, which advances the
 * looper clock and sleeps so the stub's socket threads can answer. welcome, signIn and type chain
 * these steps into the common journeys, and each returns the screen the journey reaches.
 */
package com.obnetra.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnetra.android.contacts.PhoneContactsProvider;
import com.obnetra.stub.ServiceStub;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Drives the app through its screens as a user would, against the service stand-in
 * (stubs/server), which the first call starts.
 */
public final class AppFlow {

	private AppFlow() {
	}

	/** Starts the activity the intent names as the system would, through onResume. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		// This is called on every launch so that the app's network calls find the stub running.
		ServiceStub.start();
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup runs create, start and resume. Idling afterwards runs any work those callbacks
			// posted to the main looper.
			T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that from starts and launches it. */
	public static <T extends Activity> T next(Activity from) {
		return launch(started(from));
	}

	/** Waits for the next activity that from starts. */
	public static Intent started(Activity from) {
		// The one-element array lets the lambda pass the intent out. Each poll takes an intent off
		// the queue, so the intent returned is no longer there for later checks.
		Intent[] next = new Intent[1];
		await("an activity started by " + from.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The launcher's screen as a signed-off user sees it: HomeM2M sends them to Welcome. */
	public static Welcome welcome() {
		PhoneContactsProvider.install();
		// Launches the package's launcher activity and then whatever that activity starts, which
		// for a signed-off user is Welcome.
		return next(launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())));
	}

	/**
	 * Idles the main looper, letting the clock run 50 ms a round, until done holds; fails after
	 * 600 rounds (30 s of the main looper's clock, under SigningIn's 60 s timeout).
	 */
	public static void await(String what, BooleanSupplier done) {
		// The condition is checked before any idling, so a condition already met costs nothing.
		// Each round advances the looper clock 50 ms and also sleeps 20 ms of real time for the
		// stub's socket threads.
		boolean met = done.getAsBoolean();
		for (int i = 0; i < 600 && !met; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			met = done.getAsBoolean();
		}
		assertTrue("waited in vain for " + what, met);
	}

	/** The phone is on Wi-Fi, which video calls and sign-in ask for. */
	public static void onWifi() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Welcome -> SignIn, filled in and submitted -> SigningIn, returned as it starts signing in. */
	public static SigningIn signIn(Welcome welcome, String username, String password) {
		View create = welcome.findViewById(R.id.create);
		ViewGroup buttons = (ViewGroup) create.getParent();
		// The sign-in button is found as the sibling right after create under the same parent, so
		// reordering those buttons breaks this.
		buttons.getChildAt(buttons.indexOfChild(create) + 1).performClick();
		SignIn signIn = next(welcome);
		type(signIn, R.id.username, username);
		type(signIn, R.id.password, password);
		// SignIn's submit button uses the sign_up_button id.
		signIn.findViewById(R.id.sign_up_button).performClick();
		return next(signIn);
	}
}
