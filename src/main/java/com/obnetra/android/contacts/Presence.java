/*
 * Presence levels that ContactPresentation compares against. AVAILABLE is fixed once at class
 * load: 10 when QikUtil.isMyTouch() is true and 5 otherwise.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.utilities.QikUtil;

public class Presence {


    public static final int NO_PRESENCE = -1;
    public static final int OFFLINE = 0;
    public static final int AVAILABLE = needSpecialVals()?10:5;

    private static boolean needSpecialVals() {
        return QikUtil.isMyTouch();
    }
}
