/*
 * Shared integer codes and string keys for requests, results, messages and service names. Values
 * repeat across groups: 2 and 3 are each used twice.
 */
package com.obnetra.android.utilities;

public interface GlobalConst {

	int PICK_CONTACT = 1;
	int PICK_FROM_GALLERY = 2;
	int RESULT_AUTHENTICATION_SUCCESS = 2;
	int RESULT_AUTHENTICATION_FAILED = 3;
	int SEND_AFTER_RECORD = 3;

	String YOUTUBE = "youtube";
	String TWITTER = "twitter";
	String FACEBOOK = "facebook";

	String INBOX_NOTIFICATION_INTENT = "com.obnetra.android.intent.SHOW_INBOX";

	int SERVER_NOTIFICATION = 11;
	int INITIALIZATION_DONE = 12;
	int START_PROGRESS = 13;
	int STOP_PROGRESS = 14;

	int POST_SUCCESS = 15;
	int POST_FAILURE = 16;
}
