package com.obnetra.util.stat.weather;

import android.content.Context;

/** Source of reported {@link Factor} values. */
public interface Tracker {
	/** Starts tracking using the given context.
	 */
	void register(final Context context);
	
	/** Reports the current value of each tracked Factor.
	 *  
	 *  Optional.
	 */
	void reportSynchronously();
}
