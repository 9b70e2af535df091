/*
 * Position fix for a stream, stored as text coordinates, with a UTC timestamp.
 */
package com.obnetra.android.database;

public class Location {
	public int id;
	public int streamId;
	public int timestampUTC;
	public String lt;
	public String lg;
	public String precision;
	public boolean completed;	
}
