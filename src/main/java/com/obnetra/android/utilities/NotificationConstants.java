package com.obnetra.android.utilities;

/**
 * Contains constants that could be used to identify notifications.
 */
public class NotificationConstants {

    /** A notification identificator of incoming audio/video call. */
    public static final int VIDEO_CALL_ID = 1;

    /**
     * Notification id for a missed call; ids must stay distinct so notifications don't replace one
     * another.
     */
    public static final int QIK_MISSED_CALL = 2;

    public static final int NEW_MAIL = 3;
}
