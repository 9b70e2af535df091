/*
 * Named property value for a stream, with send and completion flags.
 */
package com.obnetra.android.database;

public class Property {
	public int streamId;
	public String name;
	public String value;
	public Integer requestRefId;
	public boolean sendWhenCompleted;
	public boolean completed;	
}
