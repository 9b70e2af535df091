/*
 * ActionMenuButton that carries one Shortcut, its display name and the ContactsManager given at
 * construction, so whoever handles its click can read all three back through the getters.
 */
package com.obnetra.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.obnetra.android.contacts.ContactsManager;
import com.obnetra.android.database.Shortcut;

/**
 * Share panel button for one contact shortcut; the click handler shares to the contact's phone
 * or email through the contacts manager it carries.
 */
public class ShortcutMenuButton extends ActionMenuButton {
	private final ContactsManager contactsManager;
	private Shortcut shortcut;
	private String name;

	public ShortcutMenuButton(ContactsManager contactsManager, Context context) {
		super(context);
		this.contactsManager = contactsManager;
	}

	/**
	 * @param photo shown above the name; null shows the name only
	 */
	public void setShortcutData(Shortcut shortcut, Bitmap photo) {
		// A null photo leaves any drawable set by an earlier call in place; only a non-null bitmap
		// replaces the top drawable.
		this.shortcut = shortcut;
		if (photo != null) {
			setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), photo), null, null);
		}
	}

	public Shortcut getShortcutData() {
		return shortcut;
	}

	public void setName(String name) {
		// Kept apart from the button text so getName returns exactly the value set here.
		this.name = name;
		setText(name);
	}

	public String getName() {
		return name;
	}

	public ContactsManager getContactsManager() {
		return contactsManager;
	}
}
