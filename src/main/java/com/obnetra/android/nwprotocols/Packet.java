/*
 * A protocol packet: a 12-byte header of version, application protocol, 16-bit opcode, 32-bit
 * total length and 32-bit reference id, then its elements in list order. write builds the header
 * from the fields on every call. writeData sends the cached mPacketHeader, whose version,
 * protocol, opcode and reference id bytes are filled only by updateMeta, so updateMeta must run
 * first. updateBlob and updateTs refill one packet per frame, reading elements 0 and 1 by
 * position.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Packet {

	/**
	 * Bytes 0 to 3 and 8 to 11 are set by updateMeta; bytes 4 to 7 are set by writeData.
	 */
	private byte[] mPacketHeader = new byte[Presentation.PACKET_HEADER_LENGTH];

    private int mProtocolVersion = 1;
    private int mApplicationProtocol;
    private int mOpcode;
    private int mRefId;
    private ArrayList<Element> mElements;

    public Packet(int appProto, int opcode, int refId) {
        this.mApplicationProtocol = appProto;
        this.mOpcode = opcode;
        this.mRefId = refId;
        this.mElements = new ArrayList<Element>();
    }

    public Packet(int protocol, int opcode, int refId, Element element) {
        this.mApplicationProtocol = protocol;
        this.mOpcode = opcode;
        this.mRefId = refId;
        this.mElements = new ArrayList<Element>(1);
        this.mElements.add(element);
    }

    /**
     * The list is stored as given, so later changes to the caller's list change this packet's
     * elements.
     */
    public Packet(int appProto, int opcode, int refId, ArrayList<Element> params) {
        this.mApplicationProtocol = appProto;
        this.mOpcode = opcode;
        this.mRefId = refId;
        this.mElements = params;
    }

    public Packet(int appProto, int opcode, int refId, Element... params) {
        this.mApplicationProtocol = appProto;
        this.mOpcode = opcode;
        this.mRefId = refId;
        this.mElements = new ArrayList<Element>(params.length);
        for (Element e : params) {
            this.mElements.add(e);
        }
    }

    public int getApplicationProtocol() {
        return mApplicationProtocol;
    }

    public int getOpcode() {
        return mOpcode;
    }

    public int getRefId() {
        return mRefId;
    }

    public int getParamCount() {
        // The list constructor may store null.
        return mElements != null ? mElements.size() : 0;
    }

    public ArrayList<Element> getElements() {
        return mElements;
    }

    /**
     * Returns the first element with the given name, or null if there is none.
     */
    public Element getElement(int name) {
        for (Element e : mElements) {
            if (e.getName() == name) {
                return e;
            }
        }
        return null;
    }

	public void updateBlob(byte[] data, int pos, int size, int op, int ref_id) {
        // Throws ClassCastException unless element 0 is a BlobElement.
        BlobElement e = (BlobElement) mElements.get(0);
        e.setData(data, pos, size);
	}

    public void updateTs(int ts) {
        ((IntegerElement) mElements.get(1)).setValue(ts);
    }
    
    public void updateMeta(int opcode, int refId) {
    	mOpcode = opcode;
        mRefId = refId;
        // Big-endian, matching write: reference id 0x01020304 fills bytes 8 to 11 with 01 02 03
        // 04. The signed shift on the top byte does no harm because the cast keeps only the low 8
        // bits.
        mPacketHeader[0] = (byte)mProtocolVersion;
		mPacketHeader[1] = (byte) mApplicationProtocol;
		mPacketHeader[2] = (byte) ((opcode & 0xff00) >> 8);
		mPacketHeader[3] = (byte) (opcode & 0xff);
		mPacketHeader[8] = (byte) ((refId & 0xff000000) >> 24);
		mPacketHeader[9] = (byte) ((refId & 0xff0000) >> 16);
		mPacketHeader[10] = (byte) ((refId & 0xff00) >> 8);
		mPacketHeader[11] = (byte) (refId & 0xff);
    }

    /**
     * Changes only the field used by write, toString and createResponse; writeData keeps sending
     * the reference id from the last updateMeta.
     */
    public void setRefId(int refId)
    {
    	this.mRefId = refId;
    }
    
    public void write (DataOutputStream out) throws IOException {
        int size = 0;
        for (Element element : mElements) {
            size += element.getPayloadSize();
        }

        // write(int) sends only the low byte and writeShort the low 16 bits, so the version,
        // application protocol and opcode are cut to their header widths.
        out.write(mProtocolVersion);
        out.write(mApplicationProtocol);
        out.writeShort(mOpcode);
        // A packet with one IntegerElement has length 12 + 7 = 19.
        out.writeInt(Presentation.PACKET_HEADER_LENGTH + size);
        out.writeInt(mRefId);

        for (Element element : mElements) {
            element.write(out);
        }

        out.flush();
    }
    
  	public void writeData(DataOutputStream out) throws IOException {
        int size = 0;
        for (Element element : mElements) {
            size += element.getPayloadSize();
        }
        int length = Presentation.PACKET_HEADER_LENGTH + size;
        // Only the length bytes are refreshed here, since they depend on the current elements.
        mPacketHeader[4] = (byte) ((length & 0xff000000) >> 24);
		mPacketHeader[5] = (byte) ((length & 0xff0000) >> 16);
		mPacketHeader[6] = (byte) ((length & 0xff00) >> 8);
		mPacketHeader[7] = (byte) (length & 0xff);
		
		out.write(mPacketHeader);
        for (Element element : mElements) {
            element.write(out);
        }

        out.flush();
    }
	
	
  	public int getLength() {
        int size = 0;
        mElements = getElements();
        for (Element element : mElements) {
            size += element.getPayloadSize();
        }
        return Presentation.PACKET_HEADER_LENGTH + size;
    }

    /**
     * The reply copies the request's application protocol and reference id.
     */
    public Packet createResponse(int opcode) {
        return new Packet(mApplicationProtocol, opcode, mRefId);
    }

    public Packet createResponse(int opcode, Element[] params) {
        return new Packet(mApplicationProtocol, opcode, mRefId, params);
    }

    public Packet createResponse(int opcode, ArrayList<Element> params) {
        return new Packet(mApplicationProtocol, opcode, mRefId, params);
    }

    public String toString() {
        return "Packet, proto version: " + mProtocolVersion + "; " +
                "app_proto: " + mApplicationProtocol + "; " +
                "opcode: " + mOpcode + "; " +
                "ref-id: " + mRefId;
    }

}
