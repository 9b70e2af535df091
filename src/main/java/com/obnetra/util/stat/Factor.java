package com.obnetra.util.stat;

import android.os.SystemClock;
import android.util.Log;

import java.util.Collection;

public enum Factor {
	
	start(null), // special key in stats to mark case execution start
	
	flush(null), // special key in stats to mark successful case completion
	
	error(null), // special key in stats to mark case execution failure
	
	// Backed by a tracker that gets empowered when the factor is wired
	wifiAccessPoint(TrackerSpec.Wifi),
	wifiSignalStrength(TrackerSpec.Wifi),
	
	cellCovered(TrackerSpec.Cell),
	cellDataNetwork(TrackerSpec.Cell),
	cellSignalStrength(TrackerSpec.Cell),
	cellIsSending(TrackerSpec.Cell),
	cellIsReceiving(TrackerSpec.Cell),

	pingMs(TrackerSpec.Ping),

	// Reported directly, some of them can be used with startInterval()/stopInterval()
	edgeConnDuration(null),
	edgeReconnect(null),
	edgeSenderDuration(null),
	edgeNetMonDuration(null),
	edgeSenderState(null),
	edgePacketDuration(null),
	edgePacketsFailed(null),
	edgeDataPush(null),
	edgeDataSent(null),
	edgeDataReceived(null),
	webConnectDuration(null),
	webRetrievalDuration(null),
	web1KBuffer(null),
	webReceived(null);

	private final static String TAG = Factor.class.getSimpleName();
	
	/**
	 * Per-thread start time, so intervals on different threads do not collide; 0 means no interval
	 * is open.
	 */
	final ThreadLocalTimestamp timestamp = new ThreadLocalTimestamp();

	/*package*/ final TrackerSpec tracker;
	/*package*/ boolean wired;

	/**
	 * Filled by the static block below, in declaration order.
	 */
	public final static String[] allFactors = new String[values().length];

	static { // cache the list of names as strings
		Factor[] all = Factor.values();
		for (int i = 0; i < all.length; i++)
			allFactors[i] = all[i].name();
	}
	
	Factor(TrackerSpec tracker) {
		this.tracker = tracker;
	}

	/**
	 * Sets wired even for factors with no tracker; reports on unwired factors are dropped.
	 */
	public void wire(Collection<TrackerSpec> into) {
		wired = true;
		if (tracker != null)
			into.add(tracker);
	}

	public final void report(Object value) {
		if (wired)
			StatSink.report(this, value);
	}
	
	public final void report(long value) {
		if (wired)
			StatSink.report(this, value);
	}

	public final void report(double value) {
		if (wired)
			StatSink.report(this, value);
	}

	private static long getTime() {
		return SystemClock.elapsedRealtime();
	}

	private LongHolder timestamp() {
		return timestamp.get();
	}
	
	public final void startInterval() {
		// A non-zero previous value means startInterval ran twice on this thread without a
		// stopInterval; the newer start replaces it.
		if (timestamp().getAndSet(getTime()) != 0)
			Log.e(TAG, "Interval overlap, or previous interval not closed");
	}
	
	public final void stopInterval() {
		// Clearing to 0 makes a second stopInterval without a new start report nothing.
		long start = timestamp().getAndSet(0);
		if (wired && (start != 0))
			report(getTime() - start);
	}

	static class LongHolder {
		long value;
		public long getAndSet(long newValue) {
			long oldValue = value;
			value = newValue;
			return oldValue;
		}
	}

	private static class ThreadLocalTimestamp extends ThreadLocal<LongHolder> {
		@Override
		protected LongHolder initialValue() {
			return new LongHolder();
		}
	};

}
