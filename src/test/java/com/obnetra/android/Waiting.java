/*
 * Polling helpers for tests whose app work runs on background threads. until runs what was posted
 * to the paused main looper and rechecks its condition every 20 ms for up to 60 s. threadRuns
 * looks for a live thread by exact name, and tap clicks a preference's row and runs what the click
 * posted.
 */
package com.obnetra.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import java.util.concurrent.Callable;

/** Waits for the app's background work, running what it posts to the paused main looper. */
public final class Waiting {

	private Waiting() {
	}

	public static void until(String what, Callable<Boolean> condition) {
		// The deadline is checked only after the condition, so a condition that turns true late
		// still passes.
		long deadline = System.currentTimeMillis() + 60000;
		try {
			while (true) {
				// Results that background threads post to the main looper reach the app only when
				// the looper idles, so it idles before every check.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > deadline) {
					// fail throws an AssertionError, which the catch below does not take because
					// it is not an Exception. Exceptions thrown by the condition, and interruption
					// of the sleep, are wrapped in an AssertionError instead.
					fail("timed out waiting until " + what);
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Whether a thread of this name runs, such as one the app started in the background. */
	public static boolean threadRuns(String name) {
		// Any live thread with exactly this name counts, whatever its state or owner.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
	}

	/** Taps the preference's row in the screen's list, as the user does. */
	public static void tap(PreferenceActivity screen, String key) {
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Finds the row by comparing the adapter's item with the preference by identity. If no
			// row matches, the test fails after the loop.
			if (rows.getItem(i) == screen.findPreference(key)) {
				screen.getListView().performItemClick(null, i, rows.getItemId(i));
				// Runs what the click posted, so the preference's reaction has happened before tap
				// returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no row " + key);
	}
}
