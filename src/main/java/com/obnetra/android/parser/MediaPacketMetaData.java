/*
 * Per-packet record for media parsing: where a packet sits in the parser, its size, timing,
 * key-frame flag and video or audio type. The next field chains records into a frame list by an
 * int value rather than by reference, so that list can be walked without extra objects.
 */
package com.obnetra.android.parser;

/**
 * Holds the position of a media packet in the stream, its size and type.
 */
public class MediaPacketMetaData
{
	/**
	 * The two values stored in type; reset() sets type to -1, which matches neither.
	 */
	public static final int VIDEO_PACKET = 0;
	public static final int AUDIO_PACKET = 5;
	public int		refId;
	public boolean	is_key;
	public int		parser_pos;
	public int 		time_offset;
	public int 		cnt;
	public int 		next;		//next entry in the frame list
	public int 		type;
	public int 		size;
	public int 		media_offset;
	public int 		duration;
	public MediaPacketMetaData()
	{
	}
	
	/**
	 * Copies every field one by one, including next, so the copy points to the same neighbour in
	 * the frame list as the original.
	 */
	public MediaPacketMetaData( MediaPacketMetaData other)
	{
		this.refId = other.refId;
		this.media_offset = other.media_offset;
		this.size = other.size;
		this.time_offset = other.time_offset;
		this.duration = other.duration;
		this.type = other.type;
		this.cnt = other.cnt;
		this.is_key = other.is_key;
		this.parser_pos = other.parser_pos;
		this.next = other.next;
	}
	
	/**
	 * Clears every field except next, so a reset record keeps its link in the frame list.
	 */
	public void reset()
	{
		refId = 0;
		media_offset = 0;
		size = 0;
		time_offset = 0;
		duration = 0;
		type = -1;
		cnt = 0;
		is_key = false;
		parser_pos = 0;
	}
	
	/**
	 * Sets only the five fields passed in; refId, is_key, time_offset, media_offset and next keep
	 * their earlier values, so call reset() first when a clean record is needed.
	 */
	public void create(int parser_pos, int size, int type, int cnt, int duration)
	{
		this.parser_pos = parser_pos;
		this.size = size;
		this.type = type;
		this.cnt = cnt;
		this.duration = duration;
	}
}
