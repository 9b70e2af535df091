/*
 * Builds subscribe requests for the mobile query protocol, each carrying the base name as a single
 * string element.
 */
package com.obnetra.android.nwobject;

import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.Protocols;
import com.obnetra.android.nwprotocols.StringElement;

public class ObjectClient {
    protected int mRefId = 0;

    public Packet createRequest(String baseName) {
        Element[] params = null;
        params = new Element[1];
        params[0] = new StringElement(ObjectProtocol.ELEMENT_OBJECT_QUERY, baseName);

        // Post-increment, so a client's first request gets reference id 0, the next 1, and so on.
        return new Packet(Protocols.PROTO_MOBILE_QUERY, ObjectProtocol.OPCODE_SUBSCRIBE, mRefId++, params);
    }
}
