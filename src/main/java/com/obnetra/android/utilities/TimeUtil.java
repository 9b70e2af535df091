package com.obnetra.android.utilities;

/**
 * Utility class for performing common time and/or date actions such as
 * formatting for display and elapsed time.
 *
 */
public class TimeUtil {

	/**
	 * Format time into h:mm:ss format, or mm:ss when under an hour.
	 */
	public static String formatTimeHMMSS(long millis) {
		String result = null;
		long seconds = millis / 1000;
		// For example, 3723000 ms gives 1:02:03 and 83000 ms gives 01:23.
		int minutes = (int)(seconds / 60);
		seconds = seconds % 60;
		int hours = minutes / 60;
		minutes = minutes % 60;
		if (hours > 0) {
			result = String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		else {
			result = String.format("%02d:%02d", minutes, seconds);
		}
		return result;
	}	
}
