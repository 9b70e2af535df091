/*
 * Builds an in-memory contact from a content URI: create() queries the URI, takes the first row's
 * lookup key and asks the shared ContactsManager for the emails, name and phones stored under that
 * key. The other methods expose those lists, turn them into arrays, or pick the first entry with a
 * fallback.
 */
package com.obnetra.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import java.util.List;

public class Contact {
    
    private String name;
    
    private List<Phone> phones;
    
    private List<String> emails;

    /**
     * Returns null when the URI query yields no rows, and the cursor is closed in finally even if
     * a lookup throws. The query result must have a Contacts.LOOKUP_KEY column, otherwise
     * getColumnIndexOrThrow throws.
     */
    public static Contact create(Uri uri, Context context) {
        Cursor cursor = null;
        Contact contact = new Contact();
        ContactsManager contactsManager = ContactManagerProvider.getContactManager();
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (!cursor.moveToFirst()) return null;
            String contactKey = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
            contact.setEmails(contactsManager.getEmails(contactKey));
            contact.setName(contactsManager.getName(contactKey));
            contact.setPhones(contactsManager.getPhones(contactKey));
        } finally {
            if (cursor!=null) cursor.close();
        }
        return contact;
    }

    private Contact() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    /**
     * Keeps list order, so element i of the array is the number of phones.get(i); a null list
     * gives null and an empty list gives an empty array.
     */
    public String[] getPhonesAsStrings() {
        if (phones==null) return null;
        String[] result = new String[phones.size()];
        int i=0;
        for(Phone phone: phones) {
            result[i++] = phone.getNumber();
        }
        return result;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public String[] getEmailsAsStrings() {
        if (emails==null) return null;
        String[] result = new String[emails.size()];
        int i=0;
        for(String email: emails) {
            result[i++] = email;
        }
        return result;
    }

    /**
     * Falls back to defaultValue for a null or empty list; otherwise takes the first element in
     * iteration order, e.g. phones [A, B] yields A's number.
     */
    public String getFirstPhoneNumber(String defaultValue) {
        if (phones==null || phones.size()==0) return defaultValue;
        return (phones.iterator().next()).getNumber();
    }

    /**
     * Same rule as getFirstPhoneNumber, applied to the email list.
     */
    public String getFirstEmail(String defaultValue) {
        if (emails==null || emails.size()==0) return defaultValue;
        return emails.iterator().next();
    }

    @Override
    public String toString() {
        return "Contact { name='" + name + "', phones=" + phones + ", emails=" + emails + "}";
    }
    
}
