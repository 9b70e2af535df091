/*
 * Polls free space on a storage path on a background Timer and calls a listener when it is at or
 * below a threshold. start runs the first check at once and then repeats it every period
 * milliseconds. stop cancels the timer, and setPeriod restarts it when it is running. The listener
 * runs on the timer's thread.
 */
package com.obnetra.android.record;

import android.os.StatFs;

import com.obnetra.android.utilities.QLog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class StorageMonitor {
	
	private static final String TAG = "StorageMonitor";
	private String path;
	private long minFreeBytes;
	private Listener listener;
	private long period;
	
	public static final long RESULT_UNKNOWN = -2;
	
	public interface Listener {
		public void onLowMemory(long freeBytes);
	}

	private Timer timer;
	
	/**
	 * Creates the directory up front so the path exists when StatFs queries it.
	 */
	public StorageMonitor(String path, long minFreeBytes, long period, Listener listener) {
		QLog.d(TAG, "storage path: " + path);
		this.path = path;
		new File(path).mkdirs();
		this.minFreeBytes = minFreeBytes;
		this.listener = listener;
		this.period = period;
	}
	
	public synchronized void start() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new MonitorTask(), 0, period);
		}
	}
	
	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public long getMinFreeBytes() {
		return minFreeBytes;
	}

	public void setMinFreeBytes(long minFreeBytes) {
		this.minFreeBytes = minFreeBytes;
	}

	public synchronized long getPeriod() {
		return period;
	}

	public synchronized void setPeriod(long period) {
		if (timer != null) {
			this.stop();
			this.period = period;
			this.start();
		} else {
			this.period = period;
		}
	}

	private class MonitorTask extends TimerTask {
		@Override
		public void run() {
			long freeBytes = getFreeBytes();
			if (freeBytes <= minFreeBytes) {
				// Copied to a local so a concurrent setListener(null) between the check and the
				// call cannot cause a null dereference.
				Listener currentListener = listener;
				if (currentListener != null) {
					currentListener.onLowMemory(freeBytes);
				}
			}
		}
	}
	
	public long getFreeBytes() {
		long res;
		try {
			long t = System.currentTimeMillis();
			StatFs stat = new StatFs(path);
			// The cast makes the multiplication run in long; for example 3,000,000 blocks of 4096
			// bytes is about 12.3 billion, beyond the int range.
			res = (long)stat.getAvailableBlocks() * stat.getBlockSize();
			QLog.v(TAG, "Free memory in " + path + ": " + res + " bytes; profile: " + (System.currentTimeMillis() - t) + "ms");
		} catch (RuntimeException e) {
			QLog.e(TAG, "Unexpected exception in statFs", e);
			// -1 is at or below any non-negative threshold, so a failed query reports low memory
			// to the listener and through isMemoryFull.
			res = -1;
		}
		return res;
	}
	
	public boolean isMemoryFull() {
		return getFreeBytes() <= minFreeBytes;
	}
	
}
