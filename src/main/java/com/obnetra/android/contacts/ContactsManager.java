/*
 * Declares the contact operations the app needs from the platform address book. It reads phones,
 * contact data, emails, photo and starred state by lookup key or from a picker result intent, and
 * looks up presence, email and name by phone number. It also adds contacts, syncs shortcuts and
 * registers a content observer. ContactPresentation reaches an implementation through
 * ContactManagerProvider to load phones and contact data on first use.
 */
package com.obnetra.android.contacts;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.List;

/**
 * Class to provide basic Android version dependent access to contact manager specific
 * functionality.
 */
public interface ContactsManager
{

    public List<Phone> getPhones(Intent data);
    public List<Phone> getPhones(String lookupKey);
    public List<ContactData> getContactData(Intent data);
    public List<ContactData> getContactData(String lookupKey);
    public String getLookupKey(Cursor cursor);
    public Bitmap getPhoto(String lookupKey);
    public List<String> getEmails(String lookupKey);

    public int getPresence(String phone);
    public String getEmail(String phone);
    public String getName(String phone);
    public String getStarred(String lookupKey);
    public String getPhone(String lookupKey);

    /**
     * Create contact.
     */
    public void addContact(String name, String phone, String email);
    /**
     * Intent for picking a contact.
     * The "data" intent received in onActivityResult can be processed by getPhones method
     */
    public Intent getContactPickerIntent();
    
    /**
     * Write Qik faves to android shortcuts.
     */
    public void syncShortcutsWithFaves();

    /**
     * Register a content observer.
     */
    public void registerObserver(ContentObserver observer);
}
