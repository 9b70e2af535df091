/*
 * Byte-array element that serializes a slice of an array: a type byte, a 16-bit name, a length,
 * and the bytes starting at mPos. The constructors pick the 16- or 32-bit form from the size.
 * getPayloadSize and write both decide through isLong on the current size, so the count Packet
 * sums matches what is written.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class BlobElement extends Element {
    private byte[] mData;
    protected int mDataSize;
    protected int mPos = 0;

    public BlobElement(int name) {
        super(Presentation.ELEMENT_TYPE_BLOB16, name);
        mDataSize = 0;
    }

    public BlobElement(int name, byte[] data) {
        super(data == null ? Presentation.ELEMENT_TYPE_BLOB16 : data.length > 65535 ? Presentation.ELEMENT_TYPE_BLOB32 : Presentation.ELEMENT_TYPE_BLOB16, name);
        mData = data;
        mDataSize = data != null ? mData.length : 0;
    }

    public BlobElement(int name, byte[] data, int size) {
        super(data == null ? Presentation.ELEMENT_TYPE_BLOB16 : size > 65535 ? Presentation.ELEMENT_TYPE_BLOB32 : Presentation.ELEMENT_TYPE_BLOB16, name);
        mData = data;
        mDataSize = data == null ? 0 : size;
    }
    
    public BlobElement(int name, byte[] data, int pos, int size) {
        // Sizes above 65535 need the 32-bit length: a size of 70000 selects BLOB32, while 65535
        // still selects BLOB16.
        super(data == null ? Presentation.ELEMENT_TYPE_BLOB16 : size > 65535 ? Presentation.ELEMENT_TYPE_BLOB32 : Presentation.ELEMENT_TYPE_BLOB16, name);
        mData = data;
        mDataSize = data == null ? 0 : size;
        mPos = pos;
    }

    public boolean isLong() {
        // A null array counts as short whatever mDataSize holds.
        return mData != null && mDataSize > 0xffff;
    }

    @Override
    public int getPayloadSize() {
        if (mData == null) {
            // Null data means only the type and name, 3 bytes.
            return 1 + 2;
        }
        // A 100-byte slice counts 100 + 5 = 105 bytes; a 70000-byte slice counts 70007.
        return isLong() ? mDataSize + 1 + 2 + 4 : mDataSize + 1 + 2 + 2;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // the type written follows the current size, which setData may have changed
        if (isLong()) {
            stream.write(Presentation.ELEMENT_TYPE_BLOB32);
            stream.writeShort(getName());
            // A null array writes no length at all, and getPayloadSize counts no length field
            // for it.
            if (mData != null) {
                stream.writeInt(mDataSize);
                stream.write(mData, mPos, mDataSize);
            }
        } else {
            stream.write(Presentation.ELEMENT_TYPE_BLOB16);
            stream.writeShort(getName());
            if (mData != null) {
                stream.writeShort(mDataSize);
                stream.write(mData, mPos, mDataSize);
            }
        }
    }

    public byte[] getData() {
        return mData;
    }
    
    public int getDataSize() {
    	return mDataSize;
    }

	public void setData(byte[] data, int pos, int size) {
		// Clamps a slice that runs past the array: length 10, pos 4, size 20 gives size 6, and pos
		// 12 gives -2, which is raised to 0. A null array throws NullPointerException here.
		if(data.length < pos + size)
		{
			size = data.length - pos;
			if(size<0)
			{
				size = 0;
			}
		}
		this.mData = data;
		this.mPos = pos;
		this.mDataSize = size;
	}
}
