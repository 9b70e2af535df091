/*
 * Shared constants for contacts sync: a log tag matching the one these classes log under, fixed
 * default data strings and a protocol name.
 */
package com.obnetra.android.contacts;

public interface QikContactsConstants {

    public static final String TAG = "ContactsSync";

    public static final String QIK_DEFAULT_DATA2_VALUE = "Qik video chat";
    public static final String QIK_DEFAULT_DATA3_VALUE = "Communicate visually";
    public static final String QIK_PROTOCOL_NAME = "com.obnetra.android.protocol";
}
