/*
 * Forwards presence lookups by contact id to the SyncUtil singleton.
 */
package com.obnetra.android.contacts;

public class ContactAdapterCache {

    public static Integer getPresence(int contactId) {
        return SyncUtil.getInstance().getPresence(contactId);
    }

}
