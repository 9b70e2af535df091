/*
 * Opcodes and element names for the mobile query protocol; ObjectClient uses OPCODE_SUBSCRIBE and
 * ELEMENT_OBJECT_QUERY.
 */
package com.obnetra.android.nwobject;

public class ObjectProtocol {
    public static final int ELEMENT_OBJECT_QUERY = 0x10;
    public static final int ELEMENT_OBJECT_VERSION = 0x20;
    public static final int ELEMENT_OBJECT_VALUE = 0x30;

    public static final int OPCODE_GET_DIFF = 0;
    public static final int OPCODE_SUBSCRIBE = 0x2;
    public static final int OPCODE_UNSUBSCRIBE = 0x3;
    public static final int OPCODE_NOTIFY_OBJ = 0x10;
    /**
     * Sets the top bit of the 16-bit opcode.
     */
    public static final int OPCODE_RES_OK = 0x8000;
}
