/*
 * Container element that writes its type, its name and a length, then each child element in list
 * order; the length counts only the children.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EsdElement extends Element {
    private ArrayList<Element> mElements;

    public EsdElement(int type, int name, ArrayList<Element> elements) {
        super(type, name);
        mElements = elements;
    }

    public ArrayList<Element> getElements() {
        return mElements;
    }

    public int getPayloadSize() {
        int sz = 1 + 2 + 2;
        // ESD16 gets a 2-byte length; any other type gets a 4-byte one.
        if (getType() != Presentation.ELEMENT_TYPE_ESD16) sz += 2;
        for (Element e : mElements) {
            sz += e.getPayloadSize();
        }
        return sz;
    }

    public void write(DataOutputStream stream) throws IOException {
        stream.write(getType());
        stream.writeShort(getName());
        if (getType() == Presentation.ELEMENT_TYPE_ESD16) {
            // Two IntegerElement children give a payload of 5 + 14 = 19 and a written length of 19
            // - 5 = 14.
            stream.writeShort(getPayloadSize() - 1 - 2 - 2);
        } else {
            stream.writeInt(getPayloadSize() - 1 - 2 - 4);
        }
        for (Element e : mElements) {
            e.write(stream);
        }
    }
}
