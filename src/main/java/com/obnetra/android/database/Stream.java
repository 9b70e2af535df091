/*
 * Metadata for one recorded stream: protocol, identifiers, dimensions, codecs, timing and audio
 * settings, with raw codec extra data.
 */
package com.obnetra.android.database;

public class Stream {
	public static final int PROTOCOL_CLIENT_PARSED = 1;
	public static final int PROTOCOL_SERVER_PARSED = 2;
	public static final int PROTOCOL_UPLOAD = 3;
	public static final int PROTOCOL_CLIENT_PARSED_POSTPONED = 4;

	/**
	 * Holds one of the PROTOCOL_* constants declared above.
	 */
	public int protocol;	//PROTOCOL_* value

	public boolean live;

	public String streamFile;
	public int streamId; // inner db stream id

	public int shortId;
	
	public String streamUuid;
	public int width;
	public int height;
	public int angle;	//by default 0
	public int restoreCycles;
	public int videoCodec;
	public int audioCodec;
	/**
	 * Boxed so it can be null when unknown, unlike startTime.
	 */
	public Integer startTimeUTC; /// seconds since 1970
	public long startTime;	//file time
	
	//audio sample rate
	public Integer audioSampleRate;
	public Integer audioChannels;
	public byte[] videoAux;
	public byte[] audioAux;

	/**
	 * Lists only ids, file, restore cycles, codecs and startTime; dimensions, protocol and audio
	 * settings are left out.
	 */
	@Override
	public String toString(){
		return "Stream{"+"streamId="+streamId+", shortId="+shortId+", streamUuid='"+streamUuid+"', streamFile='"+streamFile+"', restoreCycles="+restoreCycles+", videoCodec="+videoCodec+", audioCodec="+
			audioCodec+", startTime="+startTime+"}";
	}

}
