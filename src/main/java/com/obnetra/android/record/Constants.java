/*
 * Groups static int constants: two buffer capacities and a 64-bit MP4 offset.
 */
package com.obnetra.android.record;

public class Constants {
	public static final int BUFFER_CAPACITY = 32768;
	public static final int BUFFER_CAPACITY_ONE_BYTE = 1;

	public static final int ADDITIONAL_OFFSET_64BIT_MP4 = 12;
}
