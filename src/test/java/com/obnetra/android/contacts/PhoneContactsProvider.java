/*
 * Serves the contacts URIs of ContactsContract from an in-memory SQLite database that is built
 * fresh in onCreate for each installed provider. Writes go to the contacts, raw_contacts, data and
 * presence tables. Reads go through two views: view_contacts derives each contact's name, star and
 * phone flag from its undeleted raw contacts, and view_data joins data rows to their raw contact,
 * contact and presence. Every write notifies the contacts and data URIs, and every cursor watches
 * the authority root, so open cursors see changes. While hold() is in effect, every query parks
 * its thread until release().
 */
package com.obnetra.android.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: contacts, raw contacts with their account and sync columns, data rows, presence
 * and status rows and aggregation exceptions, in SQLite, answering the URIs of ContactsContract that
 * the app uses, phone lookup by number and contacts filtered by name among them.
 * As on a phone, a raw contact gets a contact of its own unless an aggregation exception keeps it
 * together with another; a contact's name is that of its first name row; deleting a raw contact
 * only marks it deleted unless the caller is a sync adapter.
 */
public class PhoneContactsProvider extends ContentProvider {

	/**
	 * Codes returned by MATCHER; query, insert, update and delete each switch on them, and a code
	 * a method does not handle throws IllegalArgumentException.
	 */
	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_DATA = 3, CONTACT_PHOTO = 4, LOOKUP = 5,
			LOOKUP_ID = 6, RAW_CONTACTS = 7, RAW_ENTITY = 8, DATA = 9, STATUS_UPDATES = 10, AGGREGATION = 11,
			SETTINGS = 12, PHONE_LOOKUP = 13, CONTACTS_FILTER = 14;
	/**
	 * In these patterns, "#" matches one numeric path segment and "*" matches any one segment. So
	 * "contacts/lookup/x" never reaches CONTACT, and "contacts/filter/x" never reaches LOOKUP.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/data", CONTACT_DATA);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP_ID);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#/entity", RAW_ENTITY);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "status_updates", STATUS_UPDATES);
		MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION);
		MATCHER.addURI(a, "settings", SETTINGS);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
	}

	/**
	 * In-memory database created in onCreate; its contents last only as long as this provider
	 * instance.
	 */
	private SQLiteDatabase db;
	/**
	 * Volatile because the test thread sets it while querying threads read it in their wait loop.
	 */
	private volatile boolean held;
	/** The threads waiting in a query; a thread an earlier test left running may be one. */
	private final Set<Thread> holding = ConcurrentHashMap.newKeySet();

	/** Registers a new, empty provider for the test that calls it. */
	public static PhoneContactsProvider install() {
		// Robolectric creates the provider, calls onCreate and registers it under the contacts
		// authority, so every install starts from empty tables.
		return Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Adds a contact the way the phone's contacts app stores one (a raw contact of no account with
	 * a name row, and a phone and an e-mail row when given); returns its lookup key.
	 */
	public static String addContact(ContentResolver cr, String name, String phone, String email) {
		// An empty raw contact, which insert gives a new contact of its own. For example, the
		// first contact added to a fresh provider gets raw id 1 and contact id 1.
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		// A type of 0 leaves DATA2 unset, so the name row carries only its value.
		addData(cr, raw, StructuredName.CONTENT_ITEM_TYPE, name, 0);
		if (phone != null) {
			addData(cr, raw, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
		}
		if (email != null) {
			addData(cr, raw, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
		}
		// The contact id is read back because insert created it; the lookup key is then read from
		// the contact's row in view_contacts.
		Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, "_id = " + raw, null, null);
		c.moveToFirst();
		long contactId = c.getLong(0);
		c.close();
		c = cr.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), null, null, null, null);
		c.moveToFirst();
		String lookup = c.getString(c.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
		c.close();
		return lookup;
	}

	private static void addData(ContentResolver cr, long raw, String mimetype, String value, int type) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, mimetype);
		v.put(Data.DATA1, value);
		// Zero means "no type", and the caller passes it for name rows.
		if (type != 0) {
			v.put(Data.DATA2, type);
		}
		cr.insert(Data.CONTENT_URI, v);
	}

	@Override
	public boolean onCreate() {
		// A null path makes SQLite open an in-memory database.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
				+ " starred INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0");
		// Builds data1 to data14 as TEXT and data15 as BLOB.
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		}
		db.execSQL(data.append(")").toString());
		db.execSQL("CREATE TABLE presence (presence_data_id INTEGER PRIMARY KEY, mode INTEGER, protocol INTEGER,"
				+ " custom_protocol TEXT, im_handle TEXT, status TEXT, status_res_package TEXT, status_label INTEGER,"
				+ " status_icon INTEGER)");
		// Name rows sort first because the mimetype test is 0 for them and 1 for other rows; ties
		// go to the lowest data _id. With no name row, display_name falls back to the first data
		// row of any kind. Starred is the highest star among the contact's undeleted raw contacts,
		// or 0 when it has none.
		db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.lookup AS lookup,"
				+ " (SELECT COALESCE(MAX(r.starred), 0) FROM raw_contacts r WHERE r.contact_id = c._id AND r.deleted = 0) AS starred,"
				+ " (SELECT d.data1 FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id = c._id"
				+ " AND r.deleted = 0 ORDER BY d.mimetype <> '" + StructuredName.CONTENT_ITEM_TYPE + "', d._id LIMIT 1) AS display_name,"
				+ " EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id = c._id"
				+ " AND r.deleted = 0 AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE
				+ "') AS has_phone_number FROM contacts c");
		// The inner joins drop data whose raw contact is marked deleted. The left join keeps data
		// rows without presence, which then have a null mode.
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
				+ " r.account_type AS account_type, r.sourceid AS sourceid, r.sync1 AS sync1, r.sync2 AS sync2,"
				+ " r.sync3 AS sync3, r.sync4 AS sync4, c.lookup AS lookup, c.display_name AS display_name,"
				+ " c.starred AS starred, p.mode AS mode FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
				+ " JOIN view_contacts c ON c._id = r.contact_id LEFT JOIN presence p ON p.presence_data_id = d._id"
				+ " WHERE r.deleted = 0");
		return true;
	}

	/**
	 * Until release, queries wait, as on a busy phone, so that a test can act while a reader is
	 * inside one; the waiting keeps the reader's interrupt.
	 */
	public void hold() {
		held = true;
	}

	public void release() {
		held = false;
	}

	/**
	 * Matches by name against the threads parked in query right now; a thread leaves the set once
	 * the hold ends.
	 */
	public boolean isHolding(String threadName) {
		return holding.stream().anyMatch(t -> t.getName().equals(threadName));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Each pass parks for 1 ms and re-checks the flag, so a release is seen within about a
		// millisecond.
		while (held) {
			holding.add(Thread.currentThread());
			LockSupport.parkNanos(1000000);
		}
		// Runs on every query, even one that never waited.
		holding.remove(Thread.currentThread());
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (match(uri)) {
		case CONTACTS:
			qb.setTables("view_contacts");
			break;
		case CONTACT:
			qb.setTables("view_contacts");
			qb.appendWhere("_id = " + ContentUris.parseId(uri));
			break;
		case CONTACT_DATA:
		case CONTACT_PHOTO:
			qb.setTables("view_data");
			// Path segment 1 is the contact id, as in contacts/5/data.
			qb.appendWhere("contact_id = " + uri.getPathSegments().get(1));
			if (match(uri) == CONTACT_PHOTO) {
				// appendWhere adds to the same clause, so the leading AND is needed.
				qb.appendWhere(" AND mimetype = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'");
			}
			break;
		case LOOKUP:
		case LOOKUP_ID:
			qb.setTables("view_contacts");
			qb.appendWhere("lookup = ");
			// Path segment 2 is the lookup key; for LOOKUP_ID the trailing id is ignored, and rows
			// are matched by the key alone.
			qb.appendWhereEscapeString(uri.getPathSegments().get(2));
			break;
		case RAW_CONTACTS:
			qb.setTables("raw_contacts");
			appendAccount(qb, uri);
			break;
		case RAW_ENTITY:
			// The left join yields one row with null data columns for a raw contact that has no
			// data. data_id carries the data row's own _id next to the raw contact's columns.
			qb.setTables("(SELECT r.sourceid AS sourceid, r.deleted AS deleted, d._id AS data_id, d.* FROM raw_contacts r"
					+ " LEFT JOIN data d ON d.raw_contact_id = r._id WHERE r._id = " + uri.getPathSegments().get(1) + ")");
			break;
		case DATA:
			qb.setTables("view_data");
			break;
		case STATUS_UPDATES:
			qb.setTables("presence");
			break;
		case PHONE_LOOKUP:
			// the contacts with a phone row of the number, which the phone compares loosely
			qb.setTables("view_contacts");
			// PHONE_NUMBERS_EQUAL is Android's SQLite function for comparing phone numbers. The
			// "?" is bound to the number taken from the URI.
			qb.appendWhere("_id IN (SELECT contact_id FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE
					+ "' AND PHONE_NUMBERS_EQUAL(data1, ?))");
			selectionArgs = withFirst(uri.getLastPathSegment(), selectionArgs);
			break;
		case CONTACTS_FILTER:
			// the contacts with a word of their name starting with the filter
			qb.setTables("view_contacts");
			// Prefixing a space lets the pattern match at the start of any word. For example,
			// filter "bo" makes " Bob Smith" match "% bo%", while "ob" does not match it.
			qb.appendWhere("' ' || display_name LIKE '% ' || ? || '%'");
			selectionArgs = withFirst(uri.getLastPathSegment(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The where clause built above is ANDed before the caller's selection, which is why
		// withFirst puts the URI's argument first.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor watches the authority root, and notifyChange reports changes under it.
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/** The argument of the provider's own where clause, which comes before the caller's selection. */
	private static String[] withFirst(String arg, String[] selectionArgs) {
		// A null selectionArgs counts as no arguments; for example, ("555", ["x"]) gives ["555",
		// "x"].
		return Stream.concat(Stream.of(arg), Stream.of(selectionArgs == null ? new String[0] : selectionArgs))
				.toArray(String[]::new);
	}

	private static void appendAccount(SQLiteQueryBuilder qb, Uri uri) {
		String name = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
		String type = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
		// Only a full account narrows the rows; with either parameter missing, all raw contacts
		// are returned.
		if (name != null && type != null) {
			qb.appendWhere("account_name = ");
			qb.appendWhereEscapeString(name);
			qb.appendWhere(" AND account_type = ");
			qb.appendWhereEscapeString(type);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (match(uri)) {
		case RAW_CONTACTS:
			// The contact is created first so its id can go into the raw contact. "lookup" is the
			// null-column hack, since the values are empty and SQLite needs one column to insert.
			long contactId = db.insert("contacts", "lookup", new ContentValues());
			// Copied so the caller's values are not changed by the added contact_id.
			values = new ContentValues(values);
			values.put("contact_id", contactId);
			id = db.insert("raw_contacts", null, values);
			ContentValues lookup = new ContentValues();
			// The lookup key is derived from the new raw contact's id, so it is known only after
			// that insert.
			lookup.put("lookup", "0r" + id);
			db.update("contacts", lookup, "_id = " + contactId, null);
			break;
		case DATA:
			id = db.insert("data", null, values);
			break;
		case STATUS_UPDATES:
			// replace keys on presence_data_id, so a second status for the same data row
			// overwrites the first.
			id = db.replace("presence", null, values);
			break;
		case SETTINGS:
			// Settings are accepted but not stored, and no change is notified.
			return uri;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		switch (match(uri)) {
		case RAW_CONTACTS:
			count = db.update("raw_contacts", values, selection, selectionArgs);
			break;
		case DATA:
			count = db.update("data", values, selection, selectionArgs);
			break;
		case STATUS_UPDATES:
			count = db.update("presence", values, selection, selectionArgs);
			break;
		case AGGREGATION:
			Long raw1 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
			Long raw2 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
			// Only a keep-together exception with both raw contact ids is applied; any other
			// request changes nothing and returns 0.
			if (raw1 == null || raw2 == null
					|| values.getAsInteger(AggregationExceptions.TYPE) != AggregationExceptions.TYPE_KEEP_TOGETHER) {
				return 0;
			}
			// Moves raw1 into raw2's contact. For example, raw 1 in contact 1 and raw 2 in contact
			// 2 end up both in contact 2.
			db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
					+ " WHERE _id = ?", new Object[] { raw2, raw1 });
			// Removes contacts that no raw contact points to any more, such as contact 1 in the
			// example above.
			db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
			count = 1;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (match(uri)) {
		case RAW_CONTACTS:
			if (uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
				count = db.delete("raw_contacts", selection, selectionArgs);
				// A sync adapter's delete removes the rows outright, then the data rows left
				// without a raw contact.
				db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
			} else {
				// Other callers only mark the rows deleted: the views then hide their data, but
				// the contact row stays.
				ContentValues deleted = new ContentValues();
				deleted.put(RawContacts.DELETED, 1);
				count = db.update("raw_contacts", deleted, selection, selectionArgs);
			}
			break;
		case DATA:
			count = db.delete("data", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int match(Uri uri) {
		return MATCHER.match(uri);
	}

	private void notifyChange() {
		// Both URIs lie under the authority root that query cursors watch.
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(Data.CONTENT_URI, null);
	}
}
