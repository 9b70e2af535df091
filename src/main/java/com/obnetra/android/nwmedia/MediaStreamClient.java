/*
 * Builds mobile media protocol packets for one stream. Every builder except
 * createStaticMediaPacket puts a media opcode in the high byte of the 16-bit packet opcode and the
 * stream index in the low byte. createStaticMediaPacket makes a reusable packet with the payload
 * blob first and the timestamp second, and updateMediaPacket refills it in place through those
 * positions.
 */
package com.obnetra.android.nwmedia;

import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.FlagElement;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.Protocols;

import java.util.ArrayList;

/**
 * Client to build mobile media transport packets 
 */

public class MediaStreamClient {


	protected int mStreamIndex;

	
	public MediaStreamClient(int streamIndex)
	{
		this.mStreamIndex = streamIndex;
	}
	
	public Packet createStaticMediaPacket() {
		Element[] elements = {new BlobElement(MediaProtocol.ELEMENT_MEDIA_PAYLOAD, new byte[1024], 0, 64000),
				    		  new IntegerElement(MediaProtocol.ELEMENT_MEDIA_TIMESTAMP, 0)};
		return new Packet(Protocols.PROTO_MOBILE_MEDIA, MediaProtocol.OPCODE_MEDIA_PACKET, 0, elements);
	}
	
	public Packet getMutePacket(int refId, int dataPort, int udpSocketId)
	{
		// Shift binds tighter than &, and & binds tighter than |, so stream index 3 gives 7 << 8 |
		// 3 = 0x0703; index 259 gives the same low byte.
		int opCode = MediaProtocol.OPCODE_AUDIO_MUTE << 8 | mStreamIndex & 0xff;
		Element[] elements = {new IntegerElement(1, dataPort), 
					new IntegerElement(2, udpSocketId)};
		
		return new Packet(Protocols.PROTO_MOBILE_MEDIA, opCode, refId, elements);
	}

	public Packet getDataPacket(byte[] data, int pos, int size, int refId) {
		int opCode = MediaProtocol.OPCODE_DATA_PACKET << 8 | mStreamIndex & 0xff;
		return new Packet(Protocols.PROTO_MOBILE_MEDIA, opCode, refId, new BlobElement(MediaProtocol.ELEMENT_MEDIA_PAYLOAD, data, pos, size));
	}
	
    public void updateMediaPacket(Packet mediaPacket, byte[] data, int pos, int size, int ts, int opCode, int refId) {
        opCode = opCode << 8 | mStreamIndex & 0xff;
        mediaPacket.updateBlob(data, pos, size, opCode, refId);
        mediaPacket.updateTs(ts);
        // updateMeta must run before the packet is sent with writeData, since it writes the
        // version, protocol, opcode and reference id bytes of the cached header.
        mediaPacket.updateMeta(opCode, refId);
    }
    
    /**
     * A fixed count, not derived from any element, so it does not follow changes to the packet
     * layout.
     */
    public static int getMediaPacketOverhead() {
        return 26;
    }
    
 
    /**
     * The timestamp goes after the optional flags, at index 1, 2 or 3, so these packets do not fit
     * the fixed positions updateMediaPacket uses.
     */
    public Packet createAVPacket(byte[] data, int pos, int size, int refId, 
    		boolean containes_AV, boolean file_complete, int timestamp) {
    	ArrayList<Element> list = new ArrayList<Element>();
    	list.add(new BlobElement(MediaProtocol.ELEMENT_MEDIA_PAYLOAD, data, pos, size));
    	if(containes_AV)
    	{
    		list.add( new FlagElement(MediaProtocol.ELEMENT_MEDIA_CONTAINS_AV));
    	}
    	if(file_complete)
    	{
    		list.add( new FlagElement(MediaProtocol.ELEMENT_MEDIA_FILE_COMPLETE));
    	}
    	
    	list.add( new IntegerElement(MediaProtocol.ELEMENT_MEDIA_TIMESTAMP, timestamp));
    
    	int opCodeVal = MediaProtocol.OPCODE_AV_DATA_PACKET << 8 | mStreamIndex & 0xff;	
		return new Packet(Protocols.PROTO_MOBILE_MEDIA, opCodeVal, refId,
				list);
    }
}
