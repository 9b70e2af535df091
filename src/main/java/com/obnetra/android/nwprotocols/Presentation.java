/*
 * Type codes written as the first byte of each element, plus the packet header size.
 */
package com.obnetra.android.nwprotocols;

public class Presentation {
    public static final int ELEMENT_TYPE_FLAG = 0x00;
    public static final int ELEMENT_TYPE_BLOB16 = 0x11;
    public static final int ELEMENT_TYPE_BYTE1 = 0x01;
    public static final int ELEMENT_TYPE_BYTE2 = 0x02;
    public static final int ELEMENT_TYPE_BYTE4 = 0x03;
    public static final int ELEMENT_TYPE_BYTE8 = 0x04;
    public static final int ELEMENT_TYPE_BYTE16 = 0x05;
    public static final int ELEMENT_TYPE_FLOAT = 0x06;
    public static final int ELEMENT_TYPE_DOUBLE = 0x07;
    public static final int ELEMENT_TYPE_TIME8 = 0x08;
    /**
     * The 32-bit-length variants are the 16-bit codes with the top bit set: 0x10 becomes 0x90,
     * 0x11 becomes 0x91, 0x12 becomes 0x92, and 0x13 becomes 0x93.
     */
    public static final int ELEMENT_TYPE_UTF8 = 0x10;
    public static final int ELEMENT_TYPE_ESD16 = 0x12;
    public static final int ELEMENT_TYPE_ESD32 = 0x92;

    public static final int ELEMENT_TYPE_MAP16 = 0x13;
    public static final int ELEMENT_TYPE_UTF8_LONG = 0x90;
    public static final int ELEMENT_TYPE_BLOB32 = 0x91;
    public static final int ELEMENT_TYPE_MAP32 = 0x93;


    /**
     * Version 1 + protocol 1 + opcode 2 + length 4 + reference id 4 = 12 bytes.
     */
    public static final int PACKET_HEADER_LENGTH = 1 + 1 + 2 + 4 + 4;
}
