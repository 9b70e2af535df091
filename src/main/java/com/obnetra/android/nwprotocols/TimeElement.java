/*
 * Eight-byte time value written big-endian after the type and name, 11 bytes in all; the layout
 * matches LongElement apart from the TIME8 type code.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class TimeElement extends Element {
    private final long mValue;

    public TimeElement(int name, long value) {
        super(Presentation.ELEMENT_TYPE_TIME8, name);
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

    public int getPayloadSize() {
        return 1 + 2 + 8;
    }

    public void write(DataOutputStream stream) throws IOException {
        stream.write(getType()); // type
        stream.writeShort(getName());
        stream.writeLong(mValue);
    }
}
