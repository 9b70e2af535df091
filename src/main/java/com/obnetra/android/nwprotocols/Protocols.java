/*
 * Application protocol ids, sent as the second header byte of each Packet; the media and object
 * clients use PROTO_MOBILE_MEDIA and PROTO_MOBILE_QUERY.
 */
package com.obnetra.android.nwprotocols;

public class Protocols {
    public static final int PROTO_CAPABILITIES = 0x0;
    public static final int PROTO_AUTH = 0x1;
    public static final int PROTO_SIGNALLING = 0x2;
    public static final int PROTO_MRCONTROL = 0x3;
    public static final int PROTO_MEDIA = 0x4;
    public static final int PROTO_MOBILE_SIGNALING = 0x5;
    public static final int PROTO_MOBILE_LOGGING = 0x6;
    public static final int PROTO_MOBILE_MEDIA = 0x7;
    public static final int PROTO_MOBILE_QUERY = 0x8;
    public static final int PROTO_MOBILE_PERF = 0x9;
}
