/*
 * Writes collected samples to a CSV file under the stats directory on external storage. The file
 * name comes from a template whose placeholders are filled with the current date, the device and
 * the plan name. writeRaw walks a chain of SampleNode records and prints each one on a background
 * thread.
 */
package com.obnetra.util.stat;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;

public class Harvester {
	
	public static final File STATS = new File(Environment.getExternalStorageDirectory(), "stats");
	
	static {
		// The directory is created when the class loads, and failing to create it aborts class
		// initialization.
		if (!(STATS.exists() || STATS.mkdirs()))
			throw new RuntimeException("Cannot write stats to " + STATS.getAbsolutePath());
	}

	private final String fileName;

	public Harvester(String fileNamePrefix, final String plan) {
		fileName = Formatter.format(fileNamePrefix, new Formatter.Replacer() {
			// Created once, so every date placeholder in one name comes from the same instant.
			final Date date = new Date();
			@Override
			public Object replace(char placeholder) {
				int narrow;
				switch (placeholder) {
				case 'Y':
					// The year is returned unpadded; the other date fields fall through to the
					// two-digit padding below.
					return date.getYear() + 1900;
				case 'm':
					narrow = date.getMonth() + 1;
					break;
				case 'd':
					narrow = date.getDate();
					break;
				case 'H':
					narrow = date.getHours();
					break;
				case 'i':
					narrow = date.getMinutes();
					break;
				case 's':
					narrow = date.getSeconds();
					break;
				case 'P':
					return plan;
				case 'D':
					return Build.DEVICE;
				default:
					return null;
				}
				// Pads to two digits, so March becomes "03" and 7 minutes becomes "07".
				return String.format("%02d", Integer.valueOf(narrow));
			}
		});
	}

	public File getFile() {
		File file = new File(STATS, getFileName());
		try {
			String base = STATS.getCanonicalPath() + File.separator;
			// Comparing canonical paths rejects names such as "../x.csv" that resolve outside the
			// stats directory.
			if (!file.getCanonicalPath().startsWith(base))
				throw new IllegalArgumentException("File name leads outside " + STATS.getAbsolutePath() + ": " + getFileName());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return file;
	}

	public String getFileName() {
		return fileName;
	}

	public void writeRaw(final SampleNode flow, final boolean logcat) {
		try {
			// The file is opened on the calling thread so that an open failure is thrown here
			// instead of inside the writer thread.
			final FileWriter out = new FileWriter(getFile());
			final PrintWriter print = new PrintWriter(out);
			new Thread() {
				public void run() {
					// Following prev writes records from newest to oldest.
					for (SampleNode node = flow; node != null; node = node.prev) {
						Map<String, String> map = node.asOrderedMap();
						if (logcat)
							Log.i("STATS", CSVUtils.toCSV(map).toString());
						CSVUtils.printCSV(map, print);
					}
					print.close();
				};
			}.start();
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeFlatten(SampleNode flow) {
	}
	
}
