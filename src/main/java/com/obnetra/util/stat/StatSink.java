package com.obnetra.util.stat;

import android.content.Context;
import android.util.Log;

import java.util.EnumSet;
import java.util.Random;
import java.util.Set;

public class StatSink {
	
	public final static String DATE_DEVICE_PLAN = "%Y-%m-%d_%H-%i-%s_%D_%P.csv";
	
	final static String TAG = StatSink.class.getSimpleName();

	final static Random saltGen = new Random();
	
	volatile static Harvester history;
	volatile static String testCase;

	private static String generateSalt() {
		// Setting the top bit makes the result always 8 hex digits.
		return Integer.toHexString(0x80000000 | saltGen.nextInt());
	}

	public static void startTestPlan(String fileNamePrefix, String salt, Context ctx, String... factors) {
		// Keeps the application context, not a receiver or activity context.
		ctx = ctx.getApplicationContext();
		if (salt == null) {
			salt = generateSalt();
		}
		if (fileNamePrefix == null) {
			fileNamePrefix = DATE_DEVICE_PLAN;
		}
		history = new Harvester(fileNamePrefix, salt);
		// A set, so each tracker is empowered once even if several of its factors are requested.
		Set<TrackerSpec> trackers = EnumSet.noneOf(TrackerSpec.class);
		for (String factorName : factors == null ? new String[0] : factors) {
			try {
				Factor.valueOf(factorName).wire(trackers);
			} catch (IllegalArgumentException e) {
				// Unknown factor names are logged and skipped, not fatal.
				Log.d(TAG, "No such factor " + factorName, e);
			}
		}
		// Trackers are empowered after all factors are wired, each once per plan.
		for (TrackerSpec spec : trackers)
			spec.empower(ctx);
	}
	
	/**
	 * Marks the start of the given test case in the stats.
	 * @param testCase
	 */
	public static void startTestCase(String testCase) {
		// Ignored unless a test plan is running.
		if(history!=null){
			StatSink.testCase = testCase;
			StatSink.report(Factor.start, testCase);
		}
	}

	/**
	 * Marks the end of the given test case in the stats, 
	 * either as completed or as failed.
	 */
	public static void flushTestCase(String testCase, boolean success) {
		if(history!=null){
			StatSink.report(success? Factor.flush : Factor.error, testCase);
		}
	}
	
	/**
	 * Writes the cumulative stats to disk on a background thread
	 * and stops collecting.
	 * @param logcat also echo every record to the log
	 */
	public static void flushTestPlan(boolean logcat) {
		if(history!=null){
			final SampleNode flow = SampleNode.harvest();
			// The chain is taken before history is cleared; reports arriving between these steps
			// start a new chain that is not written.
			history.writeRaw(flow, logcat);
			history = null;
		}
	}

	public static void report(Factor key, long value) {
		if (history!=null)
			new SampleNode(key, value);
	}

	public static void report(Factor key, double value) {
		if (history!=null)
			new SampleNode(key, value);
	}

	public static void report(Factor key, Object value) {
		if (history!=null)
			new SampleNode(key, value);
	}

}
