/*
 * Eight-byte integer element written big-endian after the type and name; the layout is the same as
 * TimeElement except for the BYTE8 type code.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class LongElement extends Element {
   protected final long mValue;

    public LongElement(int name, long value) {
        super(Presentation.ELEMENT_TYPE_BYTE8, name);
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

	@Override
	public int getPayloadSize() {
		// 1 type byte + 2 name bytes + 8 value bytes.
		return 11;
	}
	
    public String str() {
    	return Long.toString(mValue);
    }

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.write(getType());
		out.writeShort(getName());
		out.writeLong(mValue);
	}
}
