/*
 * Each constant names a Tracker class that is loaded by reflection through a naming rule, for
 * example Cell loads com.obnetra.util.stat.weather.CellTracker.
 */
package com.obnetra.util.stat;

import android.content.Context;
import android.util.Log;

import com.obnetra.util.stat.weather.Tracker;

import java.util.concurrent.atomic.AtomicBoolean;

public enum TrackerSpec {

	Cell, Ping, Wifi;
	
	private static final String TAG = TrackerSpec.class.getSimpleName();

	private Tracker tracker;

	/**
	 * Fully qualified class name of a Tracker implementation.
	 */
	final public String implementingClassName = Tracker.class.getPackage().getName() + "." + name() + "Tracker";

	private final AtomicBoolean touched = new AtomicBoolean(false);

	private Tracker getTracker() {
		try {
			return (Tracker) Class.forName(implementingClassName).newInstance();
		} catch (Exception e) {
			Log.e(TAG, implementingClassName, e);
			// Any failure to load or create the class is logged and rethrown unchecked.
			throw new RuntimeException("No tracker of type " + name(), e);
		}
	}

	public void empower(Context ctx) {
		// Only the first empower call creates and registers the tracker, while every call asks it
		// to report.
		if (touched.compareAndSet(false, true)) {
			tracker = getTracker();
			tracker.register(ctx.getApplicationContext());
		}
		tracker.reportSynchronously();
	}
	
}
