/*
 * Stores stack traces as files under the app's private files directory, one file per call, each
 * named by the current time in milliseconds.
 */
package com.obnetra.android.exception;

import android.util.Log;

import com.obnetra.android.QikApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ExceptionTools {

	private static final String TAG = "ExceptionTools";

	private static final String STACKTRACE_DIR = "stacktraces";

	private ExceptionTools() {
	}

	/**
	 * Writes the stack trace to a new file named after the current time in the app's
	 * "stacktraces" folder. Uses android.util.Log, because QLog calls this method.
	 */
	public static void saveStackTraceToFile(Throwable throwable) {
		if (throwable == null) {
			return;
		}
		final File dir = new File(QikApp.context().getFilesDir(), STACKTRACE_DIR);
		// The result is not checked; if the folder cannot be made, the FileWriter throws and the
		// warning below is logged instead.
		dir.mkdirs();
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".stacktrace")));
			throwable.printStackTrace(writer);
		} catch (IOException e) {
			Log.w(TAG, "Failed to save the stack trace", e);
		} finally {
			// Null when opening the file failed, so there is nothing to close.
			if (writer != null) {
				writer.close();
			}
		}
	}
}
