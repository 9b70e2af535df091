/*
 * Two-byte integer element, 5 bytes in all with the type and name.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class ShortElement extends Element{
	protected int mValue;

    public ShortElement(int name, int value) {
        super(Presentation.ELEMENT_TYPE_BYTE2, name);
        this.mValue = value;
    }

    @Override
	public int getPayloadSize() {
		return 5;
	}

	@Override
	public void write(DataOutputStream stream) throws IOException {
        stream.write(this.getType());
        stream.writeShort(this.getName());
        // Only the low 16 bits are written, and str reads them as signed: 40000 prints as -25536.
        stream.writeShort(this.mValue);
	}
	
	public int getValue() {
		return mValue;
	}
	
    @Override
    public String str() {
        return Short.toString((short) mValue);
    }
}
