/*
 * Keeps a log of calls in one SQLite table, behind ContentProvider methods that the same class
 * calls on its own singleton. Each register, accept, reject and missed method goes through
 * startCall. startCall stamps the start time, then either updates the row with the same
 * conversation id or inserts a new row. finishCall later reads that start time back through the
 * row's Uri and stores the elapsed milliseconds. Updates that change rows notify an optional,
 * weakly held listener, and clean empties the table.
 */
package com.obnetra.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.qikky.QikEngine;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * calls (_id, conv_id, qik_id, phone, cached_name, call_type, date_start, duration, web_token)
 */
public class CallLogProvider extends ContentProvider {
	/**
	 * Column names of the calls table; DatabaseHelper builds the schema from these same constants,
	 * so renaming one renames the stored column.
	 */
	public static final String ID = "_id";
	public static final String CONVERSATION_ID = "conv_id";
	public static final String PHONE = "phone";
	public static final String QIK_ID = "qik_id";
	public static final String CACHED_NAME = "cached_name";
	public static final String CALL_TYPE = "call_type";
	public static final String CALL_START = "date_start";
	public static final String CALL_DURATION = "duration";
	public static final String WEB_TOKEN = "web_token";

	/**
	 * Values stored in CALL_TYPE; this class never writes TYPE_ALL.
	 */
	public static final int TYPE_OUTGOING = 0;			// outgoing call
	public static final int TYPE_INCOMING = 1;			// call accepted by user
	public static final int TYPE_MISSED = 2;			// incoming call not accepted
	public static final int TYPE_REJECTED = 3;			// incoming call rejected by user 
	public static final int TYPE_STARTED_NOT_CONFIRMED = 4; // call registered but not yet confirmed
	public static final int TYPE_ALL = -1;
	
	public static final Uri CALLLOG_CONTENT_URI = Uri.parse("content://" + CallLogProvider.CALLLOG_AUTHORITY + "/" + CallLogProvider.CALLLOG_TABLE_NAME);
	public static final String CALLLOG_AUTHORITY = "com.obnetra";
	private static final String TAG = "CallLogProvider";

	private static final String CALLLOG_TABLE_NAME = "calls";
	/**
	 * Raising this makes onUpgrade drop and recreate the table, discarding every stored call.
	 */
	private static final int DATABASE_VERSION = 14;
	private static final String DATABASE_NAME = "m2m.db";
	static final int UID_CALLS = 1;
	static final int UID_CALLCONTACTS = 2;
	static final int UID_CALL = 3;
	private static UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private DatabaseHelper mOpenHelper;
	static {
		sURIMatcher.addURI(CALLLOG_AUTHORITY, CALLLOG_TABLE_NAME, UID_CALLS);
		sURIMatcher.addURI(CALLLOG_AUTHORITY, CALLLOG_TABLE_NAME + "/#", UID_CALL);
		sURIMatcher.addURI(CALLLOG_AUTHORITY, "callcontacts", UID_CALLCONTACTS);
	}
	
	/**
	 * The volatile field lets the unlocked first check see a fully built instance. The second
	 * check inside the lock stops two threads from each creating a provider.
	 */
	private static volatile CallLogProvider provider = null;
	public static CallLogProvider getInstance() {
		if (provider != null)
			return provider;
		synchronized (QikEngine.class) {
			if (provider != null)
				return provider;
			provider = new CallLogProvider(QikApp.context());
			return provider;
		}
	}
	/**
	 * SQLiteOpenHelper opens the database on first use, running onCreate or onUpgrade as needed,
	 * and returns the same open instance afterwards.
	 */
	private SQLiteDatabase getDatabase() {
		return mOpenHelper.getWritableDatabase();
	}
	/**
	 * Private, so instances come only from getInstance; the helper is built here because onCreate
	 * below does no setup.
	 */
	private CallLogProvider(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		return getDatabase().delete(CALLLOG_TABLE_NAME, where, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case UID_CALLS:
		case UID_CALLCONTACTS:
			return "vnd.android.cursor.dir/";
		case UID_CALL:
			return "vnd.android.cursor.item";
		default:
			return null;
		}
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		QikPreferences.setRecentCallsPresence(true);
		long id;
		id = getDatabase().insert(CALLLOG_TABLE_NAME, null, values);
		Uri rv = Uri.parse(CALLLOG_CONTENT_URI + "/" + id);
		fireUpdateEvent();
		return rv;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (sURIMatcher.match(uri)) {
		case UID_CALLS:
			cursor = getDatabase().query(CALLLOG_TABLE_NAME, projection, where, selectionArgs, null, null, sortOrder);
			break;
		case UID_CALLCONTACTS:
			// Groups by qik_id and projects only that column, giving one row per distinct contact
			// id.
			cursor = getDatabase().query(CALLLOG_TABLE_NAME, new String[]{CallLogProvider.QIK_ID},
					where, selectionArgs, CallLogProvider.QIK_ID, null, sortOrder);
			break;
		case UID_CALL:
			String tableId = uri.getPathSegments().get(1);
            where = TextUtils.isEmpty(where) ? ID + "=" + tableId
                    : ID + "=" + tableId + " AND (" + where + ")";
            cursor = getDatabase().query(CALLLOG_TABLE_NAME, projection, where, selectionArgs, null, null, sortOrder);
			break;
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		// Unlike query, an unmatched Uri throws here, and that includes the callcontacts Uri.
		int r = 0;
		switch (sURIMatcher.match(uri)) {
		case UID_CALLS:
			r = getDatabase().update(CALLLOG_TABLE_NAME, values, where, selectionArgs);
			break;
		case UID_CALL:
			String tableId = uri.getPathSegments().get(1);
            where = TextUtils.isEmpty(where) ? ID + "=" + tableId
                    : ID + "=" + tableId + " AND (" + where + ")";
            r = getDatabase().update(CALLLOG_TABLE_NAME, values, where, selectionArgs);
			break;
		default:
			throw new IllegalStateException("wrong uri type");
		}
		// The listener hears only about updates that changed at least one row.
		fireUpdateEvent(r);
		return r;
	}
	
	/**
	 * A listener that has been garbage-collected is skipped silently.
	 */
	private void fireUpdateEvent(int changesCount) {
		 if (changesCount != 0 && listener != null) {
			 OnUpdateListener l = listener.get();
			 if (l != null) {
				 l.onUpdate();
			 }
		 }
	 }

	private void fireUpdateEvent() {
		fireUpdateEvent(0);
	}

	/**
	 * convId takes precedence, and web_token is used only when convId is null. With both null the
	 * answer is false and no query runs.
	 */
	public boolean conversationExists(String convId, String web_token) {
		if (convId != null || web_token != null) {
			Cursor cursor = null;
			try {
				if (convId != null)
					cursor = query(CALLLOG_CONTENT_URI, new String[]{ID}, CONVERSATION_ID + "=?", new String[]{convId}, null);
				else
					cursor = query(CALLLOG_CONTENT_URI, new String[]{ID}, WEB_TOKEN + "=?", new String[]{web_token}, null);				
				if (cursor.moveToFirst())
					return true;
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return false;
	}

	public Uri registerIncommingCall(String convId, String web_token, String cachedName, String qikId, String phone) {
		return startCall(convId, web_token, cachedName, qikId, phone, TYPE_STARTED_NOT_CONFIRMED);
	}
	
	public Uri registerOutCall(String convId, String web_token, String cachedName, String qikId, String phone) {
		return startCall(convId, web_token, cachedName, qikId, phone, TYPE_OUTGOING);
	}

	public Uri registerMissedCall(String convId, String web_token, String cachedName, String qikId, String phone) {
		return startCall(convId, web_token, cachedName, qikId, phone, TYPE_MISSED);
	}

	public Uri rejectCall(String convId, String web_token, String cachedName, String qikId, String phone) {
		return startCall(convId, web_token, cachedName, qikId, phone, TYPE_REJECTED);
	}

	public Uri acceptCall(String convId, String web_token, String cachedName, String qikId, String phone) {
		return startCall(convId, web_token, cachedName, qikId, phone, TYPE_INCOMING);
	}
	
	/**
	 * Null arguments are left out of the row, except qikId, which is always put and may be stored
	 * as null. The duplicate check uses convId alone, so each call with no convId gets a new row
	 * even when its web token repeats.
	 */
	private Uri startCall(String convId, String web_token, String cachedName, String qikId, String phone, int type) {
		Uri res = null;
		ContentValues values = new ContentValues();
		if (convId != null)
			values.put(CONVERSATION_ID, convId);
		if (web_token != null)
			values.put(WEB_TOKEN, web_token);
		if (cachedName != null)
			values.put(CACHED_NAME, cachedName);
		if (phone != null)
			values.put(PHONE, phone);
		values.put(QIK_ID, qikId);
		values.put(CALL_TYPE, type);
		values.put(CALL_START, Calendar.getInstance().getTimeInMillis());
		if (isConversationInDb(convId)) {
			// an existing conversation row is updated in place; no new Uri is returned
			update(CALLLOG_CONTENT_URI, values, CONVERSATION_ID + "=?", new String[]{convId});
		} else {
			
			res = insert(null, values);
		}
		return res;
	}

	/**
	 * A null convId matches no row, so the call is always inserted.
	 */
	private boolean isConversationInDb(String convId) {
		 if (convId == null)
			 return false;
		 Cursor cursor = null;
		 try {
			 cursor = query(CALLLOG_CONTENT_URI, null, CONVERSATION_ID + "=?", new String[] {convId}, null);
			 if (cursor.moveToFirst())
				 return true;
		 } finally {
			 if (cursor != null)
				 cursor.close();
		 }
		 return false;
	}

	/**
	 * Expects a single-row Uri such as insert returns. With a start of 1000 and a current time of
	 * 61000, the stored duration is 60000 milliseconds.
	 */
	public void finishCall(Uri uri) {
		Cursor cursor = query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long start = cursor.getLong(cursor.getColumnIndex(CALL_START));
				// A missing start time reads as 0, and that row is left without a duration.
				if (start != 0) {
					ContentValues cv = new ContentValues();
					cv.put(CALL_DURATION, (int)(Calendar.getInstance().getTimeInMillis() - start));
					update(uri, cv, null, null);
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Deletes rows of every call type and clears the recent-calls flag that insert sets.
	 */
	public synchronized void clean() {
		getDatabase().delete(CALLLOG_TABLE_NAME, null, null);
		QikPreferences.setRecentCallsPresence(false);
		fireUpdateEvent();
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column order follows the class comment. Because _id uses AUTOINCREMENT, ids of
			// deleted rows are not reused.
			db
					.execSQL("CREATE TABLE IF NOT EXISTS " + CALLLOG_TABLE_NAME + "(" + ID
							+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + CONVERSATION_ID
							+ " TEXT," + QIK_ID + " TEXT, " + PHONE
							+ " TEXT," + CACHED_NAME + " TEXT, " + CALL_TYPE
							+ " INTEGER not null default 0, " + CALL_START + " LONG, " + CALL_DURATION
							+ " INTEGER, " + WEB_TOKEN + " TEXT" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			// There is no migration: on upgrade the table is rebuilt empty.
			db.execSQL("DROP TABLE IF EXISTS " + CALLLOG_TABLE_NAME + ";");
			onCreate(db);
		}
	}
	
	 /**
	  * Held weakly, so registering a listener does not keep it alive; null means no listener.
	  */
	 private WeakReference<OnUpdateListener> listener;
	 
	 public synchronized void setListener(OnUpdateListener listener) {
		 if (listener == null)
			 this.listener = null;
		 else
			 this.listener = new WeakReference<CallLogProvider.OnUpdateListener>(listener);
	 }
	 
	 /**
	  * Called with no details when an update changes rows, so the listener must query again for
	  * the new data.
	  */
	 public interface OnUpdateListener {
		 public void onUpdate();
	 }
}
