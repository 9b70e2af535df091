/*
 * Lists the actions a contact sync can be asked to take.
 */
package com.obnetra.android.contacts;

public enum SyncAction {
    CSA_NONE,
    CSA_START,
    CSA_STOP,
    CSA_PAUSE,
    CSA_CONTINUE,
    CSA_GOTO_NEXT
}
