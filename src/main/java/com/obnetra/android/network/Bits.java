package com.obnetra.android.network;

public abstract class Bits {
    
    /**
     * Retrieves an int from a byte stream
     * 
     * @param b The byte array
     * @param offset The offset to start passing bytes in
     * @return The parsed integer
     */
    public static final int getInt(byte[] b, int offset) {
        // Big-endian. Masking each byte with 0xFF keeps sign extension from filling the upper
        // bits; for example bytes 00 00 01 FF give 511.
        return ((b[offset+0]&0xFF) << 24) | 
                ((b[offset+1]&0xFF) << 16) | 
                ((b[offset+2]&0xFF) << 8) | 
                ((b[offset+3]&0xFF) << 0);
    }
    
    /**
     * Retrieves an unsigned short from a byte array
     * 
     * @param b The byte array
     * @param offset The offset to start passing bytes in
     * @return The parsed short
     */
    public static final int getUnsignedShort(byte[] b, int offset) {
        // The result is in 0..65535 and is returned as an int so that values of 32768 or more stay
        // positive.
        return ((b[offset+0]&0xFF) << 8) | 
                ((b[offset+1]&0xFF) << 0);
    }
    
    /**
     * Returns a long type from a byte array
     * 
     * @param b The byte array
     */
    public static final long getLong(byte[] b, int offset) {
    	// The cast to long must happen before the shift; an int shifted by 32 or more wraps its
    	// shift count.
    	return ((long)(b[offset + 0] & 0xFF) << 56) |
    				((long)(b[offset + 1] & 0xFF) << 48) | 
    				((long)(b[offset + 2] & 0xFF) << 40) |
    				((long)(b[offset + 3] & 0xFF) << 32) |
    				((long)(b[offset + 4] & 0xFF) << 24) |
    				((long)(b[offset + 5] & 0xFF) << 16) |
    				((long)(b[offset + 6] & 0xFF) << 8)  | 
    				((long)(b[offset + 7] & 0xFF) << 0);
    }
  
}
