/*
 * Cancels a posted app notification by its id through the system NotificationManager. The private
 * constructor leaves only the static call.
 */
package com.obnetra.qikky;

import android.app.NotificationManager;
import android.content.Context;

public class TitleBarNotificationHelper {

	private TitleBarNotificationHelper() {
	}

	public static void cancelNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}
}
