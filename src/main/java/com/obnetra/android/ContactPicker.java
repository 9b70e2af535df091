package com.obnetra.android;

import android.app.Activity;
import android.database.Cursor;

import com.obnetra.android.contacts.ContactsManager;
import com.obnetra.android.contacts.Phone;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Shortcut;
import com.obnetra.android.ui.dialogs.Dialogs;

import java.util.List;

/**
 * Class for choosing contactData and performing some actions
 */
public class ContactPicker {

	/**
	 * Kinds of shortcut selection.
	 */
	public enum Selection {
		SMS,
		EMAIL
	}
	
	public static interface Action {
	
		public boolean hasShortcut(String lookupKey);
		
		public boolean addShortcut(int shortcutType, String lookupKey);
		
		public void perform(String lookupKey);
	}
	
	private Action action;
	
	public static ContactPicker getInstance(Action action) {
		return new ContactPicker(action);
	}
	
	private ContactPicker(Action action) {
		this.action = action;
	}
	
	/**
	 * Only the first cursor row is used, and an empty cursor does nothing. A SHORTCUT_FAVE_DELETED
	 * shortcut is switched back to SHORTCUT_FAVE; another existing shortcut shows a dialog; a
	 * contact with no phones and no emails cannot get one. Otherwise the action runs only if adding
	 * a SHORTCUT_COMMON one succeeds.
	 */
	public void execute(Cursor cursor, ContactsManager contactsManager, Activity context) {
		
		if (cursor.moveToFirst()) {
			String lookupKey = contactsManager.getLookupKey(cursor);
			List<Phone> phones = contactsManager.getPhones(lookupKey);
			List<String> emails = contactsManager.getEmails(lookupKey);
			
			DB database = DB.openDatabase();
			Shortcut shortcut = null;
			if (database != null) {
				shortcut = database.getShortcut(lookupKey);
			}
			
			if (action.hasShortcut(lookupKey) && shortcut != null && shortcut.shortcutType == Shortcut.SHORTCUT_FAVE_DELETED) {
				// database cannot be null here, because shortcut is non-null only when the
				// database opened.
				database.setShortcutType(lookupKey, Shortcut.SHORTCUT_FAVE);
			} else if (action.hasShortcut(lookupKey)){
				context.showDialog(Dialogs.SHARE_SHORTCUT_ALREADY_EXISTS.id);
			}
			else if (!((phones != null && phones.size() > 0) || (emails != null && emails.size() > 0))) {
				context.showDialog(Dialogs.SHARE_SHORTCUT_IMPOSSIBLE_TO_CREATE.id);
			} else if(action.addShortcut(Shortcut.SHORTCUT_COMMON, lookupKey)) {
				action.perform(lookupKey);
			}
		}
	}

}
