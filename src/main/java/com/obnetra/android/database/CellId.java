/*
 * Cell data, its precision and a completion flag for one stream.
 */
package com.obnetra.android.database;

public class CellId {
	public int streamId;
	public String data;
	public String precision;
	public boolean completed;
}
