/*
 * Wraps an int value of which only the low byte is serialized, 4 bytes in all with the type and
 * name.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Byte element: type, 16-bit name, one byte value
 */
public class ByteElement extends Element {
    protected int mValue;

    public ByteElement(int name, int value) {
        super(Presentation.ELEMENT_TYPE_BYTE1, name);
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public int getPayloadSize() {
        return 1 + 2 + 1;
    }

    public void write(DataOutputStream stream) throws IOException {
        stream.write(getType());
        stream.writeShort(getName());
        stream.writeByte(mValue);
    }

    @Override
    public String str() {
        // Reads the same byte as signed: a stored 200 prints as -56.
        return Byte.toString((byte) mValue);
    }
}
