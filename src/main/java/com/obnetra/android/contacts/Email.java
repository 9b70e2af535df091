/*
 * Contact-data item wrapping one email address, compared and hashed by the address string, with a
 * null address allowed.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;

public class Email implements ContactData {

    private String email;

    public Email(String email) {
        this.email = email;
    }

    public String getEmail()
    {
        return email;
    }

    /**
     * Display text is the localized R.string.email label followed by the address in parentheses.
     */
    public String format() {
        return QikApp.context().getString(R.string.email) + " (" +  email + ')';
    }

    public String data() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Email email1 = (Email) o;

        if (email != null ? !email.equals(email1.email) : email1.email != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return email != null ? email.hashCode() : 0;
    }
}
