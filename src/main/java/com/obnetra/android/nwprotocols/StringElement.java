package com.obnetra.android.nwprotocols;

import com.obnetra.android.utilities.QLog;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * String element: type 0x10 with a 16-bit length.
 * Long string element: type 0x90 with a 32-bit length.
 */
public class StringElement extends Element {
    private String mValue;

    public StringElement(int name, String value) {
        // A null value becomes an empty string. The long/short choice uses the char count, while
        // the length written counts UTF-8 bytes.
        super(value == null ? Presentation.ELEMENT_TYPE_UTF8 : value.length() > 65535 ? Presentation.ELEMENT_TYPE_UTF8_LONG : Presentation.ELEMENT_TYPE_UTF8, name);
        mValue = value == null ? "" : value;
    }

    public boolean isLong() {
        return mValue.length() > 65535;
    }

    public String str() {
        return "'" + mValue + "'";
    }

    public String getValue() {
        return mValue;
    }

    public int getPayloadSize() {
        int size = -1;
        try {
            // The header is type + name + a 2- or 4-byte length. "abc" gives 8.
            size = isLong() ? 1 + 2 + 4 : 1 + 2 + 2;
            size += mValue.getBytes("UTF-8").length;
        } catch (Exception ex) {
            QLog.w("StringElement", "getPayloadSize() has thrown an exception", ex);
            size = -1;
        }
        return size;
    }

    public void write(DataOutputStream stream) throws IOException {
        stream.write((int) getType());
        stream.writeShort(getName());
        if (!isLong()) {
            // writeUTF writes a 2-byte length and modified UTF-8, which differs from getBytes for
            // NUL and supplementary characters. It throws when the encoding exceeds 65535 bytes.
            stream.writeUTF(mValue);
        } else {
            byte[] bytes = mValue.getBytes("UTF-8");
            final int length = bytes.length;
            stream.writeInt(length);
            stream.write(bytes, 0, length);
        }
    }
}
