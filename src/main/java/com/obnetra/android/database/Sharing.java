/*
 * Sharing request for a stream: recipients, network, optional message and send flags.
 */
package com.obnetra.android.database;

public class Sharing {
	public int shareId;
	public int streamId;
	public String recipients;
	public String network;
	public String optMessage;
	public Integer requestRefId;
	public boolean sendWhenCompleted;
	public boolean completed;	
}
