/*
 * Reads one contact's data (starred flag, display name, phones, emails, IM ids with the app's
 * custom protocol, photo and presence) from the Android ContactsContract provider, inserts new raw
 * contacts in one batch, and syncs the app's FAVE shortcuts with favorite contacts. Most reads
 * start in contentUri, which turns a lookup key into the contact's current URI plus a "data" or
 * "photo" suffix. createCursor then filters that contact's data rows by mimetype, and the *ByIndex
 * helpers turn one row into a Phone, an email string or a ContactData. Cursors opened here are
 * closed in finally blocks, mostly through closeCursor.
 */
package com.obnetra.android.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.Toast;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Shortcut;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.Assert;

/** this class use only support API and not reflection */
public class ContactsByContractManager implements ContactsManager,
		QikContactsConstants {
	/**
	 * Set once by the constructor; used for most content resolver queries and for toasts, while
	 * hasContactData, getLookupKeyFromIntent and registerObserver use QikApp.context() instead.
	 */
	private Context context;
	/**
	 * Used only by createAddAccountOperations to find an account of the app's type.
	 */
	private AccountManager mAccountManager;

	/**
	 * Each constant supplies the Data mimetype that createCursor binds into its "mimetype IN
	 * (...)" filter.
	 */
	private enum CursorType {
		CURSOR_PHONE {
			@Override
			public String mimeType() {
				return android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			}
		},
		CURSOR_EMAIL {
			@Override
			public String mimeType() {
				return android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
			}
		},
		CURSOR_QIKID {
			@Override
			public String mimeType() {
				return android.provider.ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
			}
		};
		public abstract String mimeType();
	}

	/**
	 * Each constant supplies the path segment that contentUri appends to the resolved contact URI.
	 */
	private enum DataType {
		Data {
			@Override
			public String getPath() {
				return "data";
			}
		},
		Photo {
			@Override
			public String getPath() {
				return "photo";
			}
		};
		public abstract String getPath();
	}

	/**
	 * Contacts.lookupContact resolves the lookup URI to the contact's id-based content URI, so a
	 * key still finds the contact after its row id changes. For key "k" with type Photo the result
	 * is that contact URI plus "/photo". When the contact can't be found this returns Uri.EMPTY
	 * instead of null, and callers query that.
	 */
	private Uri contentUri(String lookupKey, DataType type) {
		Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
		final ContentResolver contentResolver = context.getContentResolver();
		uri = Contacts.lookupContact(contentResolver, uri);
		return uri != null ? Uri.withAppendedPath(uri, type.getPath())
				: Uri.EMPTY;
	}

	/**
	 * Package-private, so instances are created from within this package.
	 */
	ContactsByContractManager(Context context) {
		this.context = context;
		mAccountManager = (AccountManager)this.context.getSystemService(Context.ACCOUNT_SERVICE);
	}

	/**
	 * The data URI of the Intent this picker returns is what getLookupKeyFromIntent reads.
	 */
	public Intent getContactPickerIntent() {
		return new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
	}

	/**
	 * Reads the STARRED column from the first row of the contact's data path and returns it as a
	 * string.
	 */
	public String getStarred(String lookupKey) {
		String starred = null;
		Uri uri = contentUri(lookupKey, DataType.Data);
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null,
					null, null, null);
			// A missing cursor or an empty result gives null, as in getName.
			starred = (cursor == null || !cursor.moveToFirst()) ? null : cursor.getString(cursor
					.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED));
		} finally {
			closeCursor(cursor);
		}
		return starred;
	}

	/**
	 * Only the first data row is read; any row carries the contact's DISPLAY_NAME.
	 */
	public String getName(String lookupKey) {
		String name = null;
		Uri uri = contentUri(lookupKey, DataType.Data);
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null,
					null, null, null);
			if (cursor == null || !cursor.moveToFirst())
				return null;
			name = cursor
					.getString(cursor
							.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
		} finally {
			closeCursor(cursor);
		}
		return name;
	}

	/**
	 * Looks only at row 0 of the phone rows: if that row has an empty number the result is null,
	 * even when later rows have numbers.
	 */
	public String getPhone(String lookupKey) {
		Phone phone = null;
		Cursor cursor = null;
		try {
			cursor = createCursor(lookupKey, CursorType.CURSOR_PHONE);
			phone = getPhoneByIndex(cursor, 0);
		} finally {
			closeCursor(cursor);
		}
		return (phone != null) ? phone.getNumber() : null;
	}

	/**
	 * Returns null for a null cursor, an index outside 0..count-1, a failed move or an empty
	 * number. Otherwise it builds a Phone from the row's _ID, NUMBER and TYPE.
	 */
	private Phone getPhoneByIndex(Cursor cursor, int index) {
		Phone phone;
		if (cursor == null) {
			phone = null;
		} else {
			final int numRows;
			numRows = cursor.getCount();
			if (0 <= index && index < numRows) {
				if (cursor.moveToPosition(index)) {
					final String strId = cursor.getString(cursor
							.getColumnIndexOrThrow(ContactsContract.Data._ID));
					final String strData = cursor
							.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
					final String strType = cursor
							.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
					// Rows with no number are rejected here, and getPhones skips them.
					if (strData == null || QikUtil.isEmpty(strData))
						phone = null;
					else {
						int id = 0;
						try {
							// A null or non-numeric id makes parseInt throw NumberFormatException,
							// so the id falls back to 0.
							id = Integer.parseInt(strId);
						} catch (NumberFormatException e) {
							id = 0;
						}
						int type = 0;
						try {
							// Same fallback for TYPE, for example "2" parses to 2 while "x"
							// becomes 0.
							type = Integer.parseInt(strType);
						} catch (NumberFormatException e) {
							type = 0;
						}
						phone = new Phone();
						phone.setId(id);
						phone.setNumber(strData);
						phone.setType(type);
					}
				} else {
					phone = null;
				}
			} else {
				phone = null;
				QLog.d("ContactsSync", "Argument 'row' is out of range -> return null");
			}
		}
		return phone;
	}

	/**
	 * Picks the row's kind from its mimetype. A phone row goes through getPhoneByIndex, so an
	 * empty number gives null; email and IM rows are built straight from their DATA column. An IM
	 * row with another custom protocol, or any other mimetype, gives null.
	 */
	private ContactData getContactDataByIndex(Cursor cursor, int index) {
		ContactData contactData = null;
		if (cursor != null && cursor.moveToPosition(index)) {
			if (isPhone(cursor))
				contactData = getPhoneByIndex(cursor, index);
			else if (isEmail(cursor)) {
				String data = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
				contactData = new Email(data);
			} else if (isQikId(cursor)) {
				String data = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Im.DATA));
				contactData = new QikName(data);
			}
		}
		return contactData;
	}

	private boolean isPhone(Cursor cursor) {
		String mimeType = cursor
				.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
		return CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType);
	}

	private boolean isEmail(Cursor cursor) {
		String mimeType = cursor
				.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
		return CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType);
	}

	/**
	 * Both checks must hold, so IM rows of other protocols are not treated as qikIds.
	 */
	private boolean isQikId(Cursor cursor) {
		String mimeType = cursor
				.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
		String protocol = cursor.getString(cursor
				.getColumnIndexOrThrow(CommonDataKinds.Im.CUSTOM_PROTOCOL));
		return CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)
				&& "com.obnetra.android.protocol".equals(protocol);
	}

	/**
	 * Same range and null rules as getPhoneByIndex, but reads only the Email DATA column and
	 * doesn't check it for emptiness.
	 */
	private String getEmailByIndex(Cursor cursor, int index) {
		String email = null;
		if (cursor == null) {
			email = null;
		} else {
			final int numRows;
			numRows = cursor.getCount();
			if (0 <= index && index < numRows) {
				if (cursor.moveToPosition(index)) {
					email = cursor
							.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));

				} else {
					email = null;
				}
			} else {
				email = null;
				QLog.d("ContactsSync", "Argument 'row' is out of range -> return null");
			}
		}
		return email;
	}

	/** returns a cursor over the contact's data rows of the given mimetypes */
	private Cursor createCursor(final String lookupKey, CursorType... mimetypes) {
		// Filters the contact's data path, so only that contact's rows come back.
		Uri uri = contentUri(lookupKey, DataType.Data);
		StringBuilder builder = new StringBuilder();
		String[] cursorTypes = new String[mimetypes.length];
		for (int i = 0; i < mimetypes.length; ++i) {
			// For three types the builder holds "?, ?, ?, ". Removing the character at length-2
			// drops the last comma, so the selection becomes "mimetype IN (?, ?, ? )" with one
			// bound argument per placeholder.
			builder.append("?, ");
			cursorTypes[i] = mimetypes[i].mimeType();
		}
		builder.deleteCharAt(builder.length() - 2);
		String mimeTypeIn = "mimetype IN (" + builder.toString() + ")";
		final Cursor cursor = context.getContentResolver().query(uri, null,
				mimeTypeIn, cursorTypes, null);
		if (uri == null) {
			Assert.assertTrue("Cannot create cursor, URI is null", false);
		}
		return cursor;
	}

	/**
	 * Returns the first email row's DATA, or null when the contact has no email rows.
	 */
	public String getEmail(String lookupKey) {
		String email = null;
		Cursor cursor = null;
		try {
			cursor = createCursor(lookupKey, CursorType.CURSOR_EMAIL);
			int row = 0;
			email = getEmailByIndex(cursor, row);
		} finally {
			closeCursor(cursor);
		}
		return email;
	}

	/**
	 * Reads rows from 0 up to the first one whose email is null; the row past the last always
	 * gives null, which ends the loop. The LinkedHashSet drops repeated addresses and keeps
	 * first-seen order.
	 */
	public List<String> getEmails(String lookupKey) {
		Set<String> allEmails = null;
		Cursor cursor = null;
		try {
			allEmails = new LinkedHashSet<String>();
			cursor = createCursor(lookupKey, CursorType.CURSOR_EMAIL);
			int row = 0;
			String email = null;
			do {
				email = getEmailByIndex(cursor, row++);
				if (email != null)
					allEmails.add(email);
			} while (email != null);
		} finally {
			closeCursor(cursor);
		}
		return new ArrayList<String>(allEmails);
	}

	/**
	 * Halving goes on while both sides are at least this many pixels, so the decoded image has one
	 * side below it.
	 */
	private final static int OPTIMAL_IMAGE_SIZE = 150;

	/**
	 * Decodes in two passes: first only the bounds, then the full image sampled down by a power of
	 * two. For a 600x400 photo the loop halves to 300x200 (scale 2), then to 150x100 (scale 4),
	 * then stops because 100 < 150. So inSampleSize is 4 and the bitmap is about 150x100. Lookup
	 * or column errors give null instead of an exception.
	 */
	public Bitmap getPhoto(final String lookupKey) {
		Bitmap bitmap;
		try {
			final Uri uri = contentUri(lookupKey, DataType.Photo);
			final Cursor cursor = context.getContentResolver().query(uri, null,
					null, null, null);
			try {
				if (cursor == null || !cursor.moveToFirst()) {
					bitmap = null;
				} else {
					final byte[] data = cursor
							.getBlob(cursor
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo.PHOTO));
					if (data == null || data.length <= 0)
						bitmap = null;
					else {
						// create Bitmap with appropriate size
						BitmapFactory.Options options = new BitmapFactory.Options();
						// With inJustDecodeBounds set, decodeByteArray only fills outWidth and
						// outHeight and returns no bitmap.
						options.inJustDecodeBounds = true;
						options.inPurgeable = true;
						BitmapFactory
								.decodeByteArray(data, 0, data.length, options);

						// Calculate inSampleSize
						int width = options.outWidth;
						int height = options.outHeight;
						int scale = 1;
						while (true) {
							if (width < OPTIMAL_IMAGE_SIZE
									|| height < OPTIMAL_IMAGE_SIZE) {
								break;
							}
							width /= 2;
							height /= 2;
							scale *= 2;
						}
						options.inSampleSize = scale;
						options.inJustDecodeBounds = false;

						// Decode bitmap with inSampleSize set
						bitmap = BitmapFactory.decodeByteArray(data, 0,
								data.length, options);
					}
				}
			} catch (IllegalArgumentException e) {
				bitmap = null;
			} finally {
				closeCursor(cursor);
			}
		} catch (IllegalArgumentException e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * With a qikId, the contact is stored under the app's account, and then the database mark and
	 * the sync status are set. Both steps run only after applyBatch succeeds. A sync is then
	 * started in both branches. Any Throwable, including a failed batch, ends in a toast and not
	 * an exception.
	 */
	public void addContact(String name, String phone, final String qikId) {
		try {
			QLog.d("ContactsSync", "ADD CONTACT" + name + phone + qikId);

			if (qikId != null) {
				context.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY,
						createAddAccountOperations(name, phone, qikId));
				// mark 'contact' in database
				// set sync status
				DB.getInstance().markContactAs(qikId, false);
				SyncUtil.getInstance().setStatus(qikId);
			} else {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
						createAddAccountOperations(name, phone, null));
			}
			ContactsSynchronizer.performSync(QikApp.context());
		} catch (Throwable e) {
			Toast.makeText(context, R.string.error_contactCreationFailed,
					Toast.LENGTH_LONG).show();
		}
	}

	/** builds the operations that insert a raw contact with name, phone and an optional qikId */
	private ArrayList<ContentProviderOperation> createAddAccountOperations(String name, String phone,
			final String qikId) 
	{
		// Operation 0 must be the raw contact insert: every later insert takes RAW_CONTACT_ID from
		// result 0 through withValueBackReference, so the order can't change.
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// with account name
		final boolean hasQikId = qikId != null;
		String accountName = null;
		String accountType = null;
		// Without a qikId, or when no account of the app's type exists, account name and type stay
		// null, and the raw contact is inserted with no account.
		if (hasQikId) {
			final Account[] accounts = mAccountManager.getAccountsByType(QikUtil.getAccountType());
			if (accounts.length > 0) {
				// When several accounts of the type exist, the first one is used.
				accountName = accounts[0].name;
				accountType = QikUtil.getAccountType();
			}
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
				ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
		if (hasQikId) {
			// SYNC1 holds the qikId on the raw contact itself, besides the IM data row added
			// below.
			builder.withValue(ContactsContract.RawContacts.SYNC1, qikId);
		}
		ops.add(builder.build());
		// add name
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		// add phone
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Phone.NUMBER, phone)
				.withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build());
		// add qikId if one is given
		if (hasQikId) {
			// The custom protocol string written here is the same one isQikId and getPresence
			// match on.
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
					.withValue(Im.DATA, qikId)
					.withValue(Im.TYPE, Im.TYPE_OTHER)
					.withValue(Im.LABEL,
							QikUtil.getString(R.string.contactItemTitle))
					.withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM)
					.withValue(Im.CUSTOM_PROTOCOL, "com.obnetra.android.protocol").build());
		}
		return ops;
	}

	/**
	 * Matches Data rows by custom protocol and lookup key and reads PRESENCE from the first match.
	 * A value of -1 becomes Presence.OFFLINE, and no matching row gives Presence.NO_PRESENCE.
	 */
	public int getPresence(String lookupKey) {
		int presence;
		Cursor cursor = null;
		try {
			final String[] proj = new String[] {
					ContactsContract.Data.PRESENCE, };
			final String[] params = new String[] { "com.obnetra.android.protocol", lookupKey, };
			cursor = context.getContentResolver().query(Data.CONTENT_URI,
					proj, Im.CUSTOM_PROTOCOL + " = ? AND " + Data.LOOKUP_KEY
							+ "=?", params, null);
			if (cursor.moveToFirst()) {
				presence = cursor.getInt(0);
				presence = presence == -1 ? Presence.OFFLINE : presence;
			} else {
				presence = Presence.NO_PRESENCE;
			}
		} finally {
			closeCursor(cursor);
		}
		return presence;
	}

	/**
	 * The LinkedHashSet drops phones that Phone's equals treats as equal and keeps cursor order.
	 * With a null cursor the loop body runs once, gets null and stops.
	 */
	public List<Phone> getPhones(final String lookupKey) {
		Set<Phone> allPhones = null;
		Cursor cursor = null;
		try {
			allPhones = new LinkedHashSet<Phone>();
			cursor = createCursor(lookupKey, CursorType.CURSOR_PHONE);
			int row = 0;
			Phone phone = null;
			// Skips the rows getPhoneByIndex rejects, such as an empty number, and reads on until
			// the last row.
			do {
				phone = getPhoneByIndex(cursor, row++);
				if (phone != null)
					allPhones.add(phone);
			} while (cursor != null && row < cursor.getCount());
		} finally {
			closeCursor(cursor);
		}
		return new ArrayList<Phone>(allPhones);
	}

	/**
	 * The TreeSet orders entries by ContactData.TypeComparator and drops any entry that compares
	 * equal to one already added.
	 */
	public List<ContactData> getContactData(final String lookupKey) {
		Set<ContactData> allContactData = null;
		Cursor cursor = null;
		try {
			allContactData = new TreeSet<ContactData>(
					new ContactData.TypeComparator());
			cursor = createCursor(lookupKey, CursorType.CURSOR_PHONE,
					CursorType.CURSOR_EMAIL, CursorType.CURSOR_QIKID);
			int row = 0;
			ContactData data = null;
			// Skips rows that are neither a phone, an email nor an IM row with the app
			// protocol, and reads on until the last row.
			do {
				data = getContactDataByIndex(cursor, row++);
				if (data != null)
					allContactData.add(data);
			} while (cursor != null && row < cursor.getCount());
		} finally {
			closeCursor(cursor);
		}
		return new ArrayList<ContactData>(allContactData);
	}

	/**
	 * syncs the fave shortcuts in the database with the favorite contacts:
	 * adds at most 15 new faves, deletes fave shortcuts that are no longer
	 * favorites and updates the shortcut types of the remaining entries.
	 */
	public void syncShortcutsWithFaves() {
		final DB db = DB.openDatabase();
		// Returns without changes when the database can't be opened.
		if (db == null || context == null)
			return;

		final Shortcut[] faves = getFavoriteContacts();
		Shortcut[] conversions = faves;

		// A null favorites result is treated as no favorites, so the steps below delete every FAVE
		// and FAVE_DELETED shortcut.
		if (faves == null) {
			conversions = new Shortcut[0];
		}

		// add faves to database.
		final int maxShortcuts = 15;
		int shortcutCount = 0;
		// Adds only lookup keys that have no shortcut yet, and stops after 15 additions, so
		// favorites past that count wait for a later run.
		for (int i = 0; i < conversions.length; ++i) {
			if (shortcutCount >= maxShortcuts)
				break;

			if (db.getShortcut(conversions[i].lookupKey) == null) {
				db.addShortcut(Shortcut.SHORTCUT_FAVE, conversions[i].lookupKey);
				++shortcutCount;
			}
		}

		// Read again after the additions, so shortcuts added above are checked too.
		final Shortcut[] shortcuts = db.getShortcuts();
		if (shortcuts != null) {
			// remove from database shortcuts that is handled via faves and that are not favorites
			int size = shortcuts.length;
			for (int i = 0; i < size; ++i) {
				// A FAVE or FAVE_DELETED shortcut whose lookup key is no longer among the
				// favorites is deleted.
				if (shortcuts[i].shortcutType == Shortcut.SHORTCUT_FAVE
						|| shortcuts[i].shortcutType == Shortcut.SHORTCUT_FAVE_DELETED) {
					final boolean isFave = containsShortcut(conversions,
							shortcuts[i]);
					if (!isFave)
						db.deleteShortcut(shortcuts[i].shortcutId);
				}
			}

			// set existing faves to appropriate shortcuttype...
			final Shortcut[] dbShortcuts = db.getShortcuts();
			if (dbShortcuts != null) {
				int dbSize = dbShortcuts.length;
				for (int i = 0; i < dbSize; ++i) {
					// convert all inserted faves (check if matches to faves) into FAVE shortcuts
					if (dbShortcuts[i].shortcutType != Shortcut.SHORTCUT_FAVE
							&& dbShortcuts[i].shortcutType != Shortcut.SHORTCUT_FAVE_DELETED) {
						final boolean isFave = containsShortcut(conversions,
								dbShortcuts[i]);
						if (isFave) {
							dbShortcuts[i].shortcutType = Shortcut.SHORTCUT_FAVE;
							db.setShortcutType(dbShortcuts[i].lookupKey,
									Shortcut.SHORTCUT_FAVE);
						}
					}

					// mark AUTO-generated -> TRENDING for non-existing faves
					if (dbShortcuts[i].shortcutType != Shortcut.SHORTCUT_COMMON
							&& dbShortcuts[i].shortcutType != Shortcut.SHORTCUT_FAVE
							&& dbShortcuts[i].shortcutType != Shortcut.SHORTCUT_FAVE_DELETED) {
						final boolean isFave = containsShortcut(conversions,
								dbShortcuts[i]);
						if (!isFave) {
							dbShortcuts[i].shortcutType = Shortcut.SHORTCUT_COMMON;
							db.setShortcutType(dbShortcuts[i].lookupKey,
									Shortcut.SHORTCUT_COMMON);
						}
					}
				}
			}
		}
	}

	/** returns the shortcuts that are determined to be favorites. 
	 * this method is used to sync favorites with the shortcuts. */
	public Shortcut[] getFavoriteContacts() {
		// The source of favorites depends on QikUtil.isMyTouch(): rows of a dedicated faves
		// mimetype, or starred contacts.
		if (QikUtil.isMyTouch()) {
			return getShortcutsForTmoFaves();
		}

		return getShortcutsForStarredContacts();
	}

	/** returns the faves from the tmobile-faves */
	private Shortcut[] getShortcutsForTmoFaves() {
		final String[] projection = new String[] { ContactsContract.Data.LOOKUP_KEY, };
		final String selection = Data.MIMETYPE + " = ?";
		// Each Data row with this mimetype yields one lookup key.
		final String[] selectionArgs = new String[] { "vnd.android.cursor.item/vnd.tmobile.faves", };
		final Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, projection,
				selection, selectionArgs, null);

		return readShortcutsFromCursorAndCloseIt(cursor);
	}

	/** returns the shortcuts based on LookupKeys for contacts that are starred.
	 * only contact entries that have phone and/or email address data are included in the returned
	 * array of entries. */
	private Shortcut[] getShortcutsForStarredContacts() {
		final String[] projection = null; // all projections
		// Only the Contacts rows with STARRED set to 1 are returned.
		final String selection = Contacts.STARRED + " = 1";
		final String[] selectionArgs = null;

		final Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, projection,
				selection, selectionArgs, null);

		return readShortcutsFromCursorAndCloseIt(cursor);
	}

	/**
	 * Both favorite queries return a LOOKUP_KEY column, so one reader serves both. A null cursor
	 * gives null and not an empty array. Each key is kept only when hasContactData finds a phone
	 * or email row, and each shortcut is typed FAVE. The cursor is closed here, so callers must
	 * not use it after this call.
	 */
	private Shortcut[] readShortcutsFromCursorAndCloseIt(final Cursor cursor) {
		Shortcut[] shortcuts = null;

		if (cursor == null)
			return shortcuts;

		final String columnName = ContactsContract.Data.LOOKUP_KEY;

		final LinkedList<Shortcut> linkedList = new LinkedList<Shortcut>();
		final int shortcutType = Shortcut.SHORTCUT_FAVE;

		try {
			while (cursor.moveToNext()) {
				final String lookupKey = cursor.getString(cursor
						.getColumnIndexOrThrow(columnName));
				if (hasContactData(lookupKey)) {
					final Shortcut shortcut = new Shortcut();
					shortcut.shortcutType = shortcutType;
					shortcut.lookupKey = lookupKey;
					linkedList.add(shortcut);
				}
			}
		} finally {
			cursor.close();
		}

		// build result.
		shortcuts = linkedList.toArray(new Shortcut[linkedList.size()]);

		return shortcuts;
	}

	/** returns true if the contact with specified has phone or email data. */
	private boolean hasContactData(String lookupKey) {
		boolean exists = false;
		final String[] projection = null; // all columns
		final String selection = Data.LOOKUP_KEY + " = ? AND (" + Data.MIMETYPE + " = ? OR "
				+ Data.MIMETYPE + " = ?)";
		final String[] selectionArgs = new String[] { lookupKey,
				CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE, };
		Cursor cursor = null;
		try {
			cursor = QikApp.context().getContentResolver().query(Data.CONTENT_URI, projection, selection,
					selectionArgs, null);
			exists = cursor.getCount() > 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return exists;
	}

	/**
	 * returns true if the specified shortcuts is within the shortcut list.
	 */
	private boolean containsShortcut(final Shortcut[] shortcuts, Shortcut shortcut) {
		if (shortcuts == null || shortcuts.length == 0 || shortcut == null)
			return false;

		final String lookupKey = shortcut.lookupKey;
		final int size = shortcuts.length;
		for (int i = 0; i < size; ++i) {
			final boolean found = shortcuts[i].lookupKey.equals(lookupKey);
			if (found)
				return true;
		}
		return false;
	}

	/**
	 * Returns null for a null collection; otherwise it returns the numbers in the collection's
	 * iteration order.
	 */
	public static String[] getPhonesAsStrings(
			final Collection<Phone> phones) {
		String[] phoneStrings;
		if (phones == null)
			phoneStrings = null;
		else {
			phoneStrings = new String[phones.size()];
			int i = 0;
			for (final Phone phone : phones) {
				phoneStrings[i++] = phone.getNumber();
			}
		}
		return phoneStrings;
	}

	/**
	 * Copies the collection into an array in iteration order, and returns null for a null
	 * collection.
	 */
	public static String[] getEmailsAsStrings(final Collection<String> emails) {
		String[] emailStrings;
		if (emails == null)
			emailStrings = null;
		else {
			emailStrings = new String[emails.size()];
			int i = 0;
			for (final String email : emails) {
				emailStrings[i++] = email;
			}
		}
		return emailStrings;
	}

	private void closeCursor(final Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Reads LOOKUP_KEY from the first row of the Intent's data URI, such as the result of
	 * getContactPickerIntent. Returns null when that query has no rows.
	 */
	private String getLookupKeyFromIntent(Intent intent) {
		final Uri contactUri = intent.getData();
		final ContentResolver cr = QikApp.context().getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(contactUri, null, null, null, null);
			if (!cursor.moveToFirst())
				return null;
			return cursor
					.getString(cursor
							.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns null, not an empty list, when no lookup key can be read from the Intent.
	 */
	public List<Phone> getPhones(Intent data) {
		List<Phone> phones = null;
		String lookupKey = getLookupKeyFromIntent(data);
		if (lookupKey != null) {
			phones = getPhones(lookupKey);
		}
		return phones;
	}

	/**
	 * Returns null, not an empty list, when no lookup key can be read from the Intent.
	 */
	public List<ContactData> getContactData(Intent data) {
		List<ContactData> contactData = null;
		String lookupKey = getLookupKeyFromIntent(data);
		if (lookupKey != null) {
			contactData = getContactData(lookupKey);
		}
		return contactData;
	}

	/**
	 * The cursor must already be on a row and include the LOOKUP_KEY column; otherwise
	 * getColumnIndexOrThrow throws IllegalArgumentException.
	 */
	public String getLookupKey(Cursor cursor) {
		return cursor
				.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
	}

	/**
	 * With notifyForDescendants set to true, changes to URIs under Contacts.CONTENT_URI also reach
	 * the observer.
	 */
	public void registerObserver(ContentObserver contentObserver) {
		QikApp.context().getContentResolver()
				.registerContentObserver(Contacts.CONTENT_URI, true, contentObserver);
		
	}
}
