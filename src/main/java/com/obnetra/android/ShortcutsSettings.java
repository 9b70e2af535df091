/*
 * Shows the user's contact shortcuts as a settings list, with a row for adding one from the
 * contact picker and a confirm dialog for removing one. onResume syncs shortcuts with favourites
 * and then rebuilds the whole screen from the XML resource and the database rows. Tapping a
 * shortcut row opens the DELETE_SHORTCUT dialog with that row's id and lookup key, and
 * onPrepareDialog wires its yes button to deleteShortcut. A picked contact goes to ContactPicker,
 * whose callbacks reach back into addShortcut, hasShortcut and updateShortcuts. Every add or
 * delete sets the QikPreferences update-shortcuts flag.
 */
package com.obnetra.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.obnetra.android.contacts.ContactManagerProvider;
import com.obnetra.android.contacts.ContactsManager;
import com.obnetra.android.contacts.Phone;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Shortcut;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.QikCustomDialogBuilder;
import com.obnetra.android.ui.dialogs.aspect.QikPreferenceActivity;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;

import java.util.List;

public class ShortcutsSettings extends QikPreferenceActivity {

	private static final String TAG = ShortcutsSettings.class.getSimpleName();
	/**
	 * Key of the add-contact row in R.xml.shortcuts_settings; findPreference returns null if the
	 * resource has no row with this key.
	 */
	private static final String ADD_CONTACT = "add_contact";
	/**
	 * Request code passed to the contact picker and matched again in onActivityResult.
	 */
	private static final int PICK_CONTACT = 523;
	private ContactsManager contactsManager = null;
	/**
	 * Replaced on every updateShortcuts because the screen is rebuilt, and compared by identity in
	 * onPreferenceTreeClick.
	 */
	private Preference mAddContact;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched once here; onResume and every list build depend on it, so onCreate must run
		// first.
		contactsManager = ContactManagerProvider.getContactManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Syncing before the rebuild makes the list reflect the current favourites.
		contactsManager.syncShortcutsWithFaves();
		updateShortcuts();
	}

	@SuppressWarnings("deprecation") 
	private void updateShortcuts() {
		// addPreferencesFromResource adds to the existing screen, so without this removeAll the
		// static rows and all shortcut rows would be duplicated on each refresh.
		if(getPreferenceScreen() != null) getPreferenceScreen().removeAll();
		addPreferencesFromResource(R.xml.shortcuts_settings);
		mAddContact = findPreference(ADD_CONTACT);
		DB db = DB.openDatabase();
		Shortcut[] shortcuts = db.getShortcuts();
		// With no rows, only the static rows from the resource are shown.
		if (shortcuts != null) {
			for (Shortcut shortcut : shortcuts) {
				// SHORTCUT_FAVE_DELETED marks a hidden shortcut (see deleteShortcut), so it stays in
				// the database but is not listed.
				if(shortcut.shortcutType != Shortcut.SHORTCUT_FAVE_DELETED) {
					addShortcutToScreen(shortcut);
				}
			}
		}
	}

	/**
	 * Each row has the contact name as its title, plus a summary only when the contact has exactly
	 * one phone or one email and not both lists filled. For example, one phone and no emails gives
	 * the summary label, ": ", and the number; two phones and no emails gives a title only; one
	 * phone and one email gives no summary.
	 */
	private void addShortcutToScreen(Shortcut shortcut) {
		String lookupKey = shortcut.lookupKey;
		String name = contactsManager.getName(lookupKey);
		List<Phone> phones = contactsManager.getPhones(lookupKey);
		List<String> emails = contactsManager.getEmails(lookupKey);
		String phNumber = null;
		String email = null;
		String text = null;
		int label = 0;
		boolean textExists = false;
		// Add a text row only when the contact does not have both phones and emails
		if(QikUtil.isEmpty(phones) || QikUtil.isEmpty(emails)) {
			// Only one phone? Use it
			if(phones != null && phones.size() == 1) {
				phNumber = phones.get(0).getNumber();
				text = phNumber;
				textExists = true;
				label = R.string.Registration_List_Field_Name_Phone;
			// Or only one email? Use it
			} else if (emails != null && emails.size() == 1) {
				email = emails.get(0);
				text = email;
				textExists = true;
				label = R.string.qtn_email;
			}
		}
		// A row is skipped only when the name, phone and email are all null, so a named contact
		// with several numbers still appears without a summary.
		boolean isEmpty = name == null && phNumber == null && email == null;
		if(!isEmpty) {
			// The row keeps the database id and lookup key so the delete dialog knows which
			// shortcut to act on.
			ShortcutPreference shortcutPreference = new ShortcutPreference(this, shortcut.shortcutId, shortcut.lookupKey);
			shortcutPreference.setTitle(name);
			if(textExists) shortcutPreference.setSummary(getString(label) + ": " + text);
			getPreferenceScreen().addPreference(shortcutPreference);
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean handled = false;
		if(preference == mAddContact) {
			startActivityForResult(contactsManager.getContactPickerIntent(), PICK_CONTACT);
			handled = true;
		} else {
			// Any other row, including shortcut rows whose own onClick opens the delete dialog,
			// falls through to the default handling.
			handled = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return handled;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PICK_CONTACT:
			if (resultCode == RESULT_OK) {
				// On a cancelled pick nothing is read; on RESULT_OK the returned intent is
				// expected to carry the contact URI.
				Uri contactUri = data.getData();
				Cursor cursor = null;
				try {
					// A null projection asks for every column of the picked contact.
					cursor = getContentResolver().query(contactUri, null,
							null, null, null);
					// The callbacks let ContactPicker check for and add a shortcut here, then
					// rebuild the list.
					ContactPicker.getInstance(new ContactPicker.Action() {
						
						@Override
						public void perform(String lookupKey) {
							ShortcutsSettings.this.updateShortcuts();
						}
						
						@Override
						public boolean addShortcut(int type, String lookupKey) {
							return ShortcutsSettings.this.addShortcut(type, lookupKey);
						}
						
						@Override
						public boolean hasShortcut(String lookupKey) {
							return ShortcutsSettings.this.hasShortcut(lookupKey);
						}
						
					}).execute(cursor, contactsManager, this);
				} finally {
					if (cursor != null) {
						// The cursor is closed once execute returns or throws.
						cursor.close();
					}
				}
			}
			break;
		default:
			// The exception is built only to log a stack trace; it is not thrown.
			QLog.w(TAG, "Unhandled case", new RuntimeException("Unhandled case: " + requestCode));
			break;
		}
	}
	
	/**
	 * Adds only when no row exists or the row is the hidden SHORTCUT_FAVE_DELETED, which re-adds a
	 * previously hidden shortcut; the refresh flag is set even when nothing was added.
	 */
	private boolean addShortcut(int type, String lookupKey) {
		boolean added = false;
		DB db = DB.openDatabase();
		Shortcut shortcut = db.getShortcut(lookupKey);
		if(null == shortcut || shortcut.shortcutType == Shortcut.SHORTCUT_FAVE_DELETED) {
			db.addShortcut(type, lookupKey);
			added = true;
		}
		// Set for every call, so the flag is raised even when the contact already had a visible
		// shortcut.
		QikPreferences.setUpdateShortcuts(true);
		return added;
	}

	/**
	 * Any row counts, including a hidden SHORTCUT_FAVE_DELETED one.
	 */
	private boolean hasShortcut(String lookupKey) {
		return null != DB.openDatabase().getShortcut(lookupKey);
	}

	@Override
	public void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
		// The listener is replaced on each prepare so the yes button acts on the row just tapped,
		// not on the one that first created the dialog.
		if(Dialogs.DELETE_SHORTCUT.id  == id) {		
			final int shortcutId = args.getInt("shortcutId");
			final String shortcutLookupKey = args.getString("lookupKey");
			QikCustomDialogBuilder.editPositiveButton(dialog, R.string.r_qik_common_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					deleteShortcut(shortcutId, shortcutLookupKey);
					dialog.dismiss();
				}
			});

		}
		super.onPrepareDialog(id, dialog, args);
	}
	
	/**
	 * Checks every row with the given lookup key, then rebuilds the screen and raises the update
	 * flag.
	 */
	void deleteShortcut(int shortcutId, String lookupKey) {
		DB db = DB.openDatabase();
		if(db != null){
			Shortcut[] shortcuts = db.getShortcuts();
			if(shortcuts != null) {
				for(Shortcut s : shortcuts) {
					if(s.lookupKey.equals(lookupKey)) {
						// SHORTCUT_FAVE shortcuts are set to SHORTCUT_FAVE_DELETED rather than
						// deleted, which keeps the row so hasShortcut still sees it; other types are
						// deleted by the clicked shortcut's id.
						if(s.shortcutType == Shortcut.SHORTCUT_FAVE) {
							// hide it from the list instead of deleting
							db.setShortcutType(s.lookupKey, Shortcut.SHORTCUT_FAVE_DELETED);
						} else {
							db.deleteShortcut(shortcutId);
						}
					}					
				}
			}
			updateShortcuts();
			QikPreferences.setUpdateShortcuts(true);			
		}
	}
	
	/**
	 * Inner (non-static) class so onClick can call the activity's showDialog.
	 */
	class ShortcutPreference extends Preference {

		private final int mId;
		private final String mLookupKey;

		public ShortcutPreference(Context context, int id, String lookupKey) {
			super(context);
			mId = id;
			mLookupKey = lookupKey;
		}

		@Override
		protected void onClick() {
			Bundle args = new Bundle();
			args.putInt("shortcutId", mId );
			args.putString("lookupKey", mLookupKey);
			showDialog(Dialogs.DELETE_SHORTCUT, args);
		}
	}
}
