package com.obnetra.android.network;

/**
 * Results of starting a stream.
 */
public enum StartStreamResult {
	/**
	 * Operation completed successfully.
	 */
	OK,	
	/**
	 * No connection is available.
	 */
	NO_CONNECTION,
	/**
	 * The stream was rejected.
	 */
	BAD_STREAM;
}
