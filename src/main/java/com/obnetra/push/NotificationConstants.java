/*
 * Holds the logger name shared by the logging classes here.
 */
package com.obnetra.push;

public interface NotificationConstants {

	public static final String TAG = "QikEngineService";

}
