/*
 * Resolves a contact's lookup key from a phone number, an exact display name, or a sync1 value on
 * raw contacts, querying the Android contacts provider through the context's ContentResolver. Each
 * method returns null for empty input or no match and closes its cursors in finally.
 */
package com.obnetra.android.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CursorUtils;

public class ContactsByContractFinder implements ContactsFinder {
    
    public static final String TAG = "ContactsByContractFinder";

    private Context context;
    
    public ContactsByContractFinder(Context context) {
        this.context = context;
    }

    private int lookupKeyIndex(Cursor cursor) {
        return cursor.getColumnIndexOrThrow(Contacts.LOOKUP_KEY);
    }
    
    private int nameIndex(Cursor cursor) {
        return cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
    }
    
    /**
     * Uses the provider's phone-number matching on the encoded number; when several contacts share
     * the number, the first row's lookup key is returned.
     */
    public String contactKeyByPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return null;
        Cursor cur = null;
        String result = null;
        try {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            cur = context.getContentResolver().query(uri, null, null, null, null);
            if (cur.moveToFirst()) {
                result = cur.getString(lookupKeyIndex(cur));
            }
        } finally {
            if (cur!=null) cur.close();
        }
        return result;
    }

    /**
     * The filter URI matches partially, so each row's display name is compared exactly, and since
     * scanning continues, the last exact match wins. Example: filtering "Ann" may return "Ann" and
     * "Anna", and only "Ann" is accepted.
     */
    public String contactKeyByName(String name) {
        if (TextUtils.isEmpty(name)) return null;
        Cursor cur = null;
        String result = null;
        try {
            Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(name));
            cur = context.getContentResolver().query(uri, null, null, null, null);
            while (cur.moveToNext()) {
                if (name.equals(cur.getString(nameIndex(cur)))) {
                    result = cur.getString(lookupKeyIndex(cur));
                }
            }
        } finally {
            if (cur!=null) cur.close();
        }
        return result;
    }
    
    /**
     * Two queries: a non-deleted raw contact whose sync1 column equals qikId gives its contact id,
     * then the contact with that _ID gives the lookup key. Each projection has one column, hence
     * index 0, and only the first matching raw contact is used.
     */
    public String contactKeyByQikId(String qikId) {
        if (TextUtils.isEmpty(qikId)) return null;

        Cursor rawContactsCursor = null;
        Cursor contactsCursor = null;
        String result = null;

        ContentResolver resolver = context.getContentResolver();

        try {
            rawContactsCursor = resolver.query(
                    RawContacts.CONTENT_URI,
                    CollectionUtils.array(RawContacts.CONTACT_ID),
                    "sync1 = ? AND deleted = ?",
                    new String[] { qikId, "0" },
                    null);
            if (rawContactsCursor.moveToFirst()) {
                int columnIndex = 0;
                int contactId = rawContactsCursor.getInt(columnIndex);
                contactsCursor = resolver.query(
                        Contacts.CONTENT_URI, 
                        CollectionUtils.array(Contacts.LOOKUP_KEY), 
                        CursorUtils.where(Contacts._ID).eq(contactId).toString(),
                        null,
                        null);
                if (contactsCursor.moveToFirst()) {
                    columnIndex = 0;
                    result = contactsCursor.getString(columnIndex);
                }
            }
        } finally {
            // Both cursors are closed here; the second stays null when no raw contact matched.
            if (rawContactsCursor!=null) rawContactsCursor.close();
            if (contactsCursor!=null) contactsCursor.close();
        }


        return result;
    }

}
