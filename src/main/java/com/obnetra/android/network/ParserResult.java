/*
 * Outcome of one packet parse: PARSED with mPacket, NOT_PARSED with mToRead bytes still needed, or
 * PROTOCOL_ERROR. The constructor used picks the state and leaves the other fields unset.
 */
package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.Packet;

public class ParserResult {
    
    public short mResult;
    
    public Packet mPacket;
    
    public int mToRead;
    
    public ParserResult(Packet p) {
        mResult = PARSED;
        mPacket = p;
    }
    
    public ParserResult(int toRead) {
        mResult = NOT_PARSED;
        mToRead = toRead;
    }
    
    public ParserResult() {
        mResult = PROTOCOL_ERROR;
    }
    
    public final static short PARSED = 1;
    
    public final static short NOT_PARSED = 2;
    
    public final static short PROTOCOL_ERROR = 3;
}
