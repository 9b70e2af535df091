/*
 * Checked exception for an account that is logged out; its four constructors only pass a message
 * and cause through to Exception, adding no state of their own.
 */
package com.obnetra.android.contacts;

public class AccountLoggedOutException extends Exception {

    private static final long serialVersionUID = -1615047000441104286L;

    public AccountLoggedOutException() {
        super();
    }

    public AccountLoggedOutException(String detailMessage) {
        super(detailMessage);
    }

    public AccountLoggedOutException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AccountLoggedOutException(Throwable throwable) {
        super(throwable);
    }

}
