/*
 * DNIE switches a display engine on or off by writing a flag to a sysfs file, only when
 * QikUtil.isSamsungVersion() is true. The started field remembers the last state so repeated
 * starts or stops skip the write.
 */
package com.samsung.api;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * DNIE (Digital Natural Image Engine).
 * 
 * This class is a Java wrapper for the DNIE.
 * 
 * Note that this functionality is only applied when QikUtil.isSamsungVersion() is true.
 */
public class DNIE {

	private static final String TAG = "DNIE";
	
	private static final String FILE_NAME = "/sys/class/mdnieset_ui/switch_mdnieset_ui/mdnieset_ui_file_cmd";
	
	private static final String START_DNIE_FLAG = "10";
	private static final String STOP_DNIE_FLAG = "0";
	
	private boolean started = false;
	
	/**
	 * Returns true only if the flag was written without an exception. Failures are logged, not
	 * thrown, and the writer is closed in every case.
	 */
	private boolean stringToFile(String path, String data) {
		OutputStreamWriter writer = null;
		boolean result = false;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			writer.write(data);
			result = true;
   		} catch (Exception e) {
			QLog.w(TAG, "DNIE don't working: " + e.toString());
   		} finally {
			try {
				if(writer != null)
					writer.close();
			} catch (Exception e) {
				QLog.v(TAG, "can't close file", e);
			}
   		}
		return result;
	}
	
	public void startDNIE() {
		if(QikUtil.isSamsungVersion()) {
			if(!started) {
				QLog.d(TAG, "starting DNIE");
				// The write result sets started, so a failed start leaves it false and a later
				// call tries again.
				started = stringToFile(FILE_NAME, START_DNIE_FLAG);
			} else {
				QLog.d(TAG, "DNIE already started");
			}
		}
	}
	
	public void stopDNIE() {
		if(QikUtil.isSamsungVersion()) {
			if(started) {
				QLog.d(TAG, "stopping DNIE");
				stringToFile(FILE_NAME, STOP_DNIE_FLAG);
				// Cleared whatever the write returned, so the next start always writes again.
				started = false;
			} else {
				QLog.d(TAG, "DNIE already stopped");
			}
		}
	}
}
