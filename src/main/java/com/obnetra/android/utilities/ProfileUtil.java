/*
 * Times code sections by tag: start stores the current millisecond time in a static map, and stop
 * logs the elapsed delta at error level.
 */
package com.obnetra.android.utilities;

import java.util.HashMap;

public class ProfileUtil {
	
	public static final String TAG = "PROFILING";
	
	private static HashMap<String, Long> tags = CollectionUtils.newMap();
	
	public static void start(String tag) {
		long currentTime = System.currentTimeMillis();
		tags.put(tag, currentTime);
		QLog.e(TAG, tag + " has started: " + currentTime);
	}
	
	public static void stop(String tag) {
		long currentTime = System.currentTimeMillis();
		// Requires an earlier start with the same tag; the start time is kept, so repeated stops
		// measure from that start.
		long startTime = tags.get(tag);
		QLog.e(TAG, tag + " has finished: " + (currentTime) + "; delta=" + (currentTime - startTime));
	}
}
