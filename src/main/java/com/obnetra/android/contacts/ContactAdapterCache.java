package com.obnetra.android.contacts;

public class ContactAdapterCache {

    public static Integer getPresence(int resId) {
        return SyncUtil.getInstance().getPresence(resId);
    }

}
