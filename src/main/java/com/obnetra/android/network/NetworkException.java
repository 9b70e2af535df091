/*
 * A checked exception that adds nothing to Exception except a serialization id.
 */
package com.obnetra.android.network;

public class NetworkException extends Exception {

	private static final long serialVersionUID = 8086566958217033879L;
}
