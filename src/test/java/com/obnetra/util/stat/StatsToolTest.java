/*
 * Drives the stats manager screen through a whole plan: starting it, one case and the two flushes,
 * then waits for the plan's CSV and checks it holds the recorded factors. The ping factor is
 * measured against a loopback server socket named through a system property, and the test accepts
 * that connection itself.
 */
package com.obnetra.util.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnetra.android.R;
import com.obnetra.android.TestSupport;
import com.obnetra.android.Waiting;
import com.obnetra.util.stat.frontend.StatsManagerActivity;
import com.obnetra.util.stat.weather.PingTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Job 7: a plan run from the stats manager writes its CSV with the factors it recorded. */
@RunWith(RobolectricTestRunner.class)
public class StatsToolTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/**
	 * Reads the first file in Harvester.STATS whose name ends in _samplePlan.csv. It gives "" when
	 * listFiles returns null (no folder) or finds nothing, so the test can poll it before the plan
	 * exists.
	 */
	private static String csv() throws Exception {
		File[] plans = Harvester.STATS.listFiles((dir, name) -> name.endsWith("_samplePlan.csv"));
		return plans == null || plans.length == 0 ? "" : new String(Files.readAllBytes(plans[0].toPath()), "UTF-8");
	}

	@Test
	public void aPlanRecordsItsCasesAndTheWeatherIntoItsCsv() throws Exception {
		StatsManagerActivity stats = Robolectric.setupActivity(StatsManagerActivity.class);
		// Port 0 picks a free loopback port, and the backlog of 1 is enough for the one connection
		// PingTracker makes.
		try (ServerSocket pingTarget = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Pointing the tracker at the local socket keeps the ping off the network and lets the
			// test see the connect happen.
			System.setProperty(PingTracker.TARGET_PROPERTY, "127.0.0.1:" + pingTarget.getLocalPort());
			stats.findViewById(R.id.start_plan).performClick();
			// Runs the main-looper work the click queued, which is what starts the tracker.
			shadowOf(Looper.getMainLooper()).idle();
			// Limits accept to 10 s, so a tracker that never connects fails with a timeout instead
			// of hanging the run.
			pingTarget.setSoTimeout(10000);
			try (Socket ping = pingTarget.accept()) {
				// the tracker closes its socket once it has recorded the connect time
				assertEquals(-1, ping.getInputStream().read());
			}
		} finally {
			// Cleared in finally, so later tests never ping the port that is closed by now.
			System.clearProperty(PingTracker.TARGET_PROPERTY);
		}
		stats.findViewById(R.id.start_case).performClick();
		stats.findViewById(R.id.flush_case).performClick();
		stats.findViewById(R.id.flush_plan).performClick();
		// The CSV is written asynchronously after flush_plan, so the test polls until the start
		// factor appears.
		Waiting.until("the plan is written", () -> csv().contains("\"start\""));

		String csv = csv();
		for (String factor : new String[] { "start", "flush", "pingMs", "wifiSignalStrength", "cellDataNetwork" }) {
			assertTrue(factor + " in " + csv, csv.contains("\"" + factor + "\""));
		}
		// The quoted start factor must be followed by the value "1" in the semicolon-separated
		// format.
		assertTrue(csv, csv.contains("\"start\";\"1\";"));
	}
}
