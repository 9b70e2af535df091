/*
 * Asks the system media scanner, through a broadcast, to index one file so it appears in media
 * libraries; scan can be called any number of times after construction.
 */
package com.obnetra.android.record;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obnetra.android.utilities.QLog;

import java.io.File;

public class SingleMediaScanner {
    
    private Context context;
    private File   file;
	public SingleMediaScanner(Context context, String path) {
	    file = new File(path);
		this.context = context;
	}
	
	public void scan() {
		QLog.d("xxx", "scaning file: " + file.getAbsolutePath());
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
						.setData(Uri.fromFile(file)));
	}
}
