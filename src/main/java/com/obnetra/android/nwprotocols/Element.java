/*
 * Base of every wire element: a type code from Presentation and a 16-bit name, after which each
 * subclass writes its own value.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Element {
    protected final int mType;
    protected final int mName;

    /**
     * Must equal the bytes write emits, since Packet sums these into its length header.
     */
    public abstract int getPayloadSize();

    public abstract void write(DataOutputStream stream) throws IOException;


    public Element(int type, int name) {
        mType = type;
        mName = name;
    }

    public int getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public String str() {
        return "undefined type";
    }


}
