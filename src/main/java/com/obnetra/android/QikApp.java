/*
 * Holds the process-wide objects: the application instance behind context() and cr(), a
 * main-thread Handler, a cached thread pool and a GlobalData object, all created once in onCreate.
 * Callers reach them through context() followed by the getters, so none of them can be used before
 * onCreate has run, because context() returns null until then. setUpdateAvailable posts its
 * notification through the same context.
 */
package com.obnetra.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obnetra.android.utilities.GlobalData;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.config.DeviceProfile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application object. Most classes reach the context through the static context(), so it must
 * be set before any other app class is used.
 */
public class QikApp extends Application {

	private static final String TAG = "QikApp";

	/**
	 * volatile, so a thread reading it sees the instance stored on the main thread in onCreate.
	 */
	private static volatile QikApp instance;

	private static volatile boolean updating = false;

	private Handler handler;

	private ExecutorService executorService;

	private GlobalData global;

	public static QikApp context() {
		return instance;
	}

	/**
	 * Throws a NullPointerException if called before onCreate, because context() is still null
	 * then.
	 */
	public static ContentResolver cr() {
		return context().getContentResolver();
	}

	public static void setUpdating(boolean isUpdating) {
		updating = isUpdating;
	}

	/**
	 * Remembers the market link of a newer, optional version and tells the user with a
	 * notification that opens it.
	 */
	@SuppressWarnings("deprecation")
	public static void setUpdateAvailable(String link) {
		QLog.i(TAG, "Update available: " + link);
		final Context c = context();
		// Tapping the notification views the link, and FLAG_AUTO_CANCEL below removes it on that
		// tap. The id given to notify is always R.string.update_new_version, so a later call
		// replaces the earlier notification instead of adding a second one.
		final PendingIntent contentIntent = PendingIntent.getActivity(c, 0,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0);
		final Notification notification = new Notification(R.drawable.qik_status_bar_icon,
				c.getString(R.string.update_new_version), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(c, c.getString(R.string.update_new_version),
				c.getString(R.string.update_message), contentIntent);
		((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(R.string.update_new_version, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Overwritten on every creation, so context() always returns the running application.
		instance = this;
		// Bound to the main looper explicitly, so runnables posted through getHandler run on the
		// UI thread whichever thread posts them.
		handler = new Handler(Looper.getMainLooper());
		executorService = Executors.newCachedThreadPool();
		global = new GlobalData();
		// Counts once per process start, e.g. a stored 4 becomes 5; it runs after instance is set,
		// so code that reaches context() already finds this application.
		QikPreferences.setRunCount(QikPreferences.getRunCount() + 1);
		// Loads the device profile, which copies the profile assets and default preferences into
		// the system properties the recording code reads.
		DeviceProfile.dumpProperties();
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public GlobalData getGlobal() {
		return global;
	}

	public Handler getHandler() {
		return handler;
	}
}
