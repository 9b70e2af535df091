/*
 * Static holder that lazily creates one QikAccountManager, picking the M2M or non-M2M
 * implementation on the first call and returning that same instance afterwards.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.contacts.account.M2MAccountManager;
import com.obnetra.android.contacts.account.NonM2MAccountManager;
import com.obnetra.android.contacts.account.QikAccountManager;
import com.obnetra.android.utilities.QikUtil;

public class AuthUtil {

    private AuthUtil() {
    }

    private static QikAccountManager accountManager;

    public static QikAccountManager getAccountManager() {
        // Because the instance is cached, QikUtil.isM2MApplication() is consulted only on the
        // first call that finds the field null.
        if (accountManager==null) {
            if (QikUtil.isM2MApplication()) {
                accountManager = new M2MAccountManager();
            } else {
                accountManager = new NonM2MAccountManager();
            }
        }
        return accountManager;
    }


}
