/*
 * One key/value pair, written as a MAP16 header (type, name, 16-bit length) followed by the key
 * element and then the value element. In the convenience constructors, the int parameter named
 * type becomes the name of the map and of both the key and value elements they build.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class MapElement extends Element {
    private Element mKey;
    private Element mValue;

    public MapElement(int type, String key, String value) {
        super(Presentation.ELEMENT_TYPE_MAP16, type);
        mKey = new StringElement(type, key);
        mValue = new StringElement(type, value);
    }

    public MapElement(int type, String key, int value) {
        super(Presentation.ELEMENT_TYPE_MAP16, type);
        mKey = new StringElement(type, key);
        mValue = new IntegerElement(type, value);
    }

    public MapElement(int type, String key, long value) {
        super(Presentation.ELEMENT_TYPE_MAP16, type);
        mKey = new StringElement(type, key);
        mValue = new LongElement(type, value);
    }

    public MapElement(int type, Element key, Element value) {
        super(Presentation.ELEMENT_TYPE_MAP16, type);
        mKey = key;
        mValue = value;
    }

    public Element getValue() {
        return mValue;
    }

    public Element getKey() {
        return mKey;
    }

    public int getPayloadSize() {
        return 1 + 2 + 2 + mKey.getPayloadSize() + mValue.getPayloadSize();
    }

    public void write(DataOutputStream stream) throws IOException {
        stream.write(getType());
        stream.writeShort(getName());
        // The length excludes this 5-byte header: key "ab" (5 + 2 = 7) and an int value (7) make a
        // payload of 19 and a length of 14.
        stream.writeShort(getPayloadSize() - 1 - 2 - 2);
        mKey.write(stream);
        mValue.write(stream);
    }

    @Override
    public String str() {
        // For that pair this prints {'ab':5}.
        return "{" + mKey.str() + ":" + mValue.str() + "}";
    }
}
