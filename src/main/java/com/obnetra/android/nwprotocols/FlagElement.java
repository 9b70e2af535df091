/*
 * Presence-only element: a type byte and a 16-bit name with no value, 3 bytes, so the name alone
 * carries the meaning.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 00 name
 */
public class FlagElement extends Element {

    public FlagElement(int name) {
        super(Presentation.ELEMENT_TYPE_FLAG, name);
    }

    public int getPayloadSize() {
        return 1 + 2;
    }

    public void write(DataOutputStream stream) throws IOException {
        stream.write(getType()); // type
        stream.writeShort(getName());
    }

    @Override
    public String str() {
        return "FLAG";
    }
}
