/*
 * Opcode and element-name numbers for the mobile media protocol. MediaStreamClient shifts an
 * opcode into the high byte of a 16-bit packet opcode, with the stream index in the low byte. It
 * uses the element numbers as the names of the elements it adds.
 */
package com.obnetra.android.nwmedia;

public class MediaProtocol {

	public static final int OPCODE_MEDIA_PACKET = 0;
	public static final int OPCODE_MEDIA_SELECTIVE_ACK = OPCODE_MEDIA_PACKET + 1;
	public static final int OPCODE_MEDIA_GROUP_ACK = OPCODE_MEDIA_PACKET + 2;
	public static final int OPCODE_MEDIA_SELECTIVE_REQUEST = OPCODE_MEDIA_PACKET + 3;
	public static final int OPCODE_MEDIA_CLOCK_SYNC = OPCODE_MEDIA_PACKET + 4;
	public static final int OPCODE_AUDIO_PACKET = OPCODE_MEDIA_PACKET + 5;
	public static final int OPCODE_DATA_PACKET = OPCODE_MEDIA_PACKET + 6;
	public static final int OPCODE_AUDIO_MUTE = OPCODE_MEDIA_PACKET + 7;
	public static final int OPCODE_AV_DATA_PACKET = OPCODE_MEDIA_PACKET + 9;
	
	/**
	 * Shares the value 0 with OPCODE_MEDIA_PACKET, so the opcode alone does not tell the two
	 * apart.
	 */
	public static final int OPCODE_VIDEO_PACKET = 0x0;
	
	public static final int ELEMENT_MEDIA_PAYLOAD = 0;
	public static final int ELEMENT_MEDIA_TIMESTAMP = 1;
	public static final int ELEMENT_MEDIA_DURATION = 2;
	public static final int ELEMENT_MEDIA_REF_ID = 3;
	public static final int ELEMENT_MEDIA_STREAM_ID = 4;
	public static final int ELEMENT_MEDIA_CLOCK_SYNC_DESCR = 5;
	public static final int ELEMENT_MEDIA_RETRANSMITTED = 6;
	public static final int ELEMENT_MEDIA_LOST = 7;
	
	/**
	 * Names of the presence-only flags that createAVPacket adds when its booleans are set.
	 */
	public static final int ELEMENT_MEDIA_CONTAINS_AV = 9;
	public static final int ELEMENT_MEDIA_FILE_COMPLETE = 10;
}
