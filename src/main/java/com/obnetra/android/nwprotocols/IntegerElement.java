/*
 * Four-byte integer element, 7 bytes in all, with the value written big-endian by DataOutputStream
 * after the type and name.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class IntegerElement extends Element {

    protected int mValue;

    public IntegerElement(int name, int value) {
        super(Presentation.ELEMENT_TYPE_BYTE4, name);
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Mutable so that a reused packet can change its timestamp in place through Packet.updateTs.
     */
    public void setValue(int value){
    	mValue = value;
    }

    public String str() {
    	return Integer.toString(mValue);
    }

	public int getPayloadSize() {
		return 1+2+4;
	}

	public void write(DataOutputStream stream) throws IOException {
        stream.write(getType());
        stream.writeShort(getName());
        stream.writeInt(mValue);
	}
}
