/*
 * String keys for connection parameters, a P2P tag, and an enum with a single RUN_COUNT value.
 */
package com.obnetra.android.utilities;

public class Constants {

	public static final String P2P = "P2p";
	
	public enum EConstants {
		RUN_COUNT
	}

	//commonly used connection parameters
	public static final String RCV_BITRATE = "RCV_BITRATE";
	public static final String SND_BITRATE = "SND_BITRATE";
	public static final String FPS         = "FPS";
	public static final String RCV_FPS     = "RCV_FPS";
}
