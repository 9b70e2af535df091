package com.obnetra.android.nwprotocols;

import com.obnetra.android.utilities.QLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * String element: type 0x10 with a 16-bit length.
 * Long string element: type 0x90 with a 32-bit length.
 */
public class StringElement extends Element {
    private String mValue;

    public StringElement(int name, String value) {
        // A null value becomes an empty string. The long/short choice and the length written
        // both count UTF-8 bytes.
        super(value == null ? Presentation.ELEMENT_TYPE_UTF8 : value.getBytes(StandardCharsets.UTF_8).length > 65535 ? Presentation.ELEMENT_TYPE_UTF8_LONG : Presentation.ELEMENT_TYPE_UTF8, name);
        mValue = value == null ? "" : value;
    }

    public boolean isLong() {
        return mValue.getBytes(StandardCharsets.UTF_8).length > 65535;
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
        stream.write(getType());
        stream.writeShort(getName());
        if (!isLong()) {
            // A 2-byte length followed by the UTF-8 bytes, matching getPayloadSize().
            byte[] bytes = mValue.getBytes("UTF-8");
            stream.writeShort(bytes.length);
            stream.write(bytes, 0, bytes.length);
        } else {
            byte[] bytes = mValue.getBytes("UTF-8");
            final int length = bytes.length;
            stream.writeInt(length);
            stream.write(bytes, 0, length);
        }
    }
}
