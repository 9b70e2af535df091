package com.obnetra.android.database;

/**
 * One recorded chunk of a stream; fields are filled directly by the database and queue code.
 */
public class AVPacket {
	public AVPacket( ) {
		
	}
	
	/**
	 * Also used to build the poison packet in LivePacketQueue, which is identified by streamId
	 * alone.
	 */
	public AVPacket( int streamId ) {
		this.streamId = streamId;
	}
	
	/**
	 * Stream id (db)
	 */
	public int streamId;
	
	/**
	 * byte offset from the start of stream
	 */
	public int offset;
	
	public boolean containsAV;
	public boolean last;
	
	/**
	 * id to reference packet (db)
	 */
	public int refId;
	
	/**
	 * is sent to server
	 */
	public boolean sent;
	
	public int size;
	
	public int timestamp_offset;
}
