/*
 * Keeps an ongoing status-bar notification for the current video call and reposts it once a second
 * with the elapsed call time. startNotifications sets the shared shown flag and runs the update
 * Runnable, which reposts itself on the Handler for as long as shown stays true. stopNotifications
 * clears the flag, drops any pending run and cancels the notification under VIDEO_CALL_ID. The
 * Handler is bound to the looper of the thread that builds this object, so it must be built on a
 * thread that has one, such as the main thread.
 */
package com.obnetra.qikky;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.obnetra.android.R;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.utilities.NotificationConstants;
import com.obnetra.android.utilities.TimeUtil;

/**
 * Status bar notification of the ongoing video call while the call screen is in the background;
 * it shows the call's duration, updated every second, and touching it brings the call screen back.
 */
public class TitlebarNotificationProvider {
	/**
	 * Delay between reposts, in milliseconds.
	 */
	private static final long UPDATE_PERIOD = 1000;

	private final Activity activity;
	private final NotificationManager notificationManager;
	private final Handler handler = new Handler();
	private boolean shown;

	private final Runnable update = new Runnable() {
		public void run() {
			// This check ends the self-posting chain once stopNotifications has cleared shown.
			if (shown) {
				notifyCall();
				handler.postDelayed(this, UPDATE_PERIOD);
			}
		}
	};

	public TitlebarNotificationProvider(Activity activity) {
		this.activity = activity;
		notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void startNotifications() {
		shown = true;
		// Dropping any pending run first keeps a repeated start from leaving two chains that would
		// repost twice a second.
		handler.removeCallbacks(update);
		update.run();
	}

	public void stopNotifications() {
		shown = false;
		handler.removeCallbacks(update);
		notificationManager.cancel(NotificationConstants.VIDEO_CALL_ID);
	}

	/**
	 * Does the same as stopNotifications.
	 */
	public void clean() {
		stopNotifications();
	}

	@SuppressWarnings("deprecation")
	private void notifyCall() {
		Intent intent = new Intent(activity, activity.getClass());
		// The intent names the caller's own activity class. With SINGLE_TOP, touching the
		// notification reuses that activity if it is on top instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		VideoCallSession session = VideoCallSession.getCurrentSession();
		// With no current session the text is 00:00. Otherwise it is now minus the session's start
		// ticks, so a call that started 65000 ms ago passes 65000 to formatTimeHMMSS.
		String duration = session == null ? "00:00" :
				TimeUtil.formatTimeHMMSS(System.currentTimeMillis() - session.getStartTicks());

		Notification notification = new Notification(R.drawable.qik_status_bar_icon,
				activity.getString(R.string.srv_video_call), System.currentTimeMillis());
		// ONGOING stops the user from swiping the notification away. ONLY_ALERT_ONCE keeps each
		// one-second repost from sounding or vibrating again.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
		notification.setLatestEventInfo(activity, activity.getString(R.string.ogoing_video_chat),
				activity.getString(R.string.srv_video_call_duration, duration), contentIntent);
		notificationManager.notify(NotificationConstants.VIDEO_CALL_ID, notification);
	}
}
