/*
 * Logger tagging all output "BI", with the caller's module name attached.
 */
package com.obnetra.android.metrics.util;

import com.obnetra.android.utilities.logging.QLogger;

public class BiLogger extends QLogger {
	
	private static final String TAG = "BI";

	public BiLogger(String moduleName) {
		super(TAG, moduleName);
	}

}
