/*
 * Hands out contact-access objects: one lazily created ContactsByContractManager shared through
 * getContactManager(), and a new ContactsByContractFinder on each createFinder() call, both built
 * on the application context.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.QikApp;

public final class ContactManagerProvider {

    private static ContactsByContractManager byContractManager;
    
    private static ContactsByContractManager getByContractManager() {
        if (byContractManager==null) {
            byContractManager = new ContactsByContractManager(QikApp.context());
        }
        return byContractManager;
    }

    public static ContactsManager getContactManager() {
        return getByContractManager();
    }

    public static ContactsFinder createFinder() {
        return new ContactsByContractFinder(QikApp.context());
    }

}
