/*
 * Keeps codecs in the CodecRecord table of BIEventDatabase, and each call opens its own database
 * helper, runs one statement and closes it in finally. Rows hold Codec.toString text and are read
 * back through Codec.fromString, then turned into JSON and paired with the row's refId so a caller
 * can later mark that row sent. Errors are logged and swallowed, except in dev builds where they
 * are rethrown as RuntimeException.
 */
package com.obnetra.android.metrics.codecs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnetra.android.metrics.BIEventDatabase;
import com.obnetra.android.metrics.util.BiLogger;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CursorUtils;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.logging.QLogger;

import java.util.LinkedList;

public class CodecsDaoImpl implements CodecsDao {

	private static final QLogger log = new BiLogger(CodecsDaoImpl.class.getSimpleName());
	private Context context;
	
	public CodecsDaoImpl(Context context) {
		this.context = context;
	}
	
	/**
	 * Adds a new codec to the database
	 */
	@Override
	public void addCodec(Codec codec) {
		BIEventDatabase db = new BIEventDatabase(context);
		log.v("Adding codec: " + codec);
		try {
			ContentValues values = new ContentValues();
			values.put("codec", codec.toString());
			
			// CONFLICT_IGNORE skips an insert that a table constraint rejects instead of raising
			// an error.
			db.getWritableDatabase().insertWithOnConflict("CodecRecord", 
															null, 
															values, 
															SQLiteDatabase.CONFLICT_IGNORE);
			log.v("Added codec: " + codec);
		} catch (Exception e) {
			log.e("Exception in addCodec()", e);
			if (QikUtil.isDev()) {
				throw new RuntimeException("BI has thrown an exception", e);
			}
		} finally {
			db.close();
		}
	}
	
	/**
	 * Marks a codec record as sent.
	 */
	@Override
	public void markAsSent(int refId) {
		BIEventDatabase db = new BIEventDatabase(context);
		log.v("Marking codec with refId=" + refId + " as sent");
		try {
			ContentValues values = new ContentValues();
			values.put("sent", 1);
			
			// Sets sent = 1 on the row whose refId matches; result is the number of rows changed,
			// 0 when no row has that refId.
			long result = db.getWritableDatabase().updateWithOnConflict("CodecRecord", 
																values, 
																"refId = " + refId, 
																null,
																SQLiteDatabase.CONFLICT_IGNORE);
			log.v("UPDATE query returned result: " + result);
		} catch (Exception e) {
			log.e("exception in markAsSent()", e);
			if (QikUtil.isDev()) {
				throw new RuntimeException("BI has thrown an exception", e);
			}
		} finally {
			db.close();
		}
	}
	
	/**
	 * Returns a list of pending codecs (limited to 10)
	 */
	@Override
	public LinkedList<CollectionUtils.Pair<String, Integer>> getPendingCodecs() {
		Cursor cursor = null;
		log.v("Retrieving pending codecs...");
		BIEventDatabase db = new BIEventDatabase(context);
		LinkedList<CollectionUtils.Pair<String, Integer>> ret = null;
		try {
			// Selects every column of rows with sent = 0; the orderBy argument both sorts by codec
			// and appends LIMIT 10, so at most ten rows return per call.
			cursor = db.getReadableDatabase()
					   .query("CodecRecord", 
							  null, 
							  CursorUtils.where("sent").eq(0).toString(),
							  null,
							  null,
							  null,
							  "codec LIMIT 10");
			
			int refIdIdx = cursor.getColumnIndex("refId");
			int codecIdx = cursor.getColumnIndex("codec");
			ret = new LinkedList<CollectionUtils.Pair<String, Integer>>();
			
			while (cursor.moveToNext()) {
				// get codec at current location
				Codec c = Codec.fromString(cursor.getString(codecIdx));
				Integer refId = cursor.getInt(refIdIdx);
				
				// Each entry pairs the codec's JSON with its refId; toJSONString gives "{}" if
				// building the JSON fails.
				ret.add(new CollectionUtils.Pair<String, Integer>(c.toJSONString(), refId));
			}
			log.v("There are " + ret.size() + " codecs pending");
			return ret;
		} catch (Exception e) {
			log.e("Exception in getPendingCodecs()", e);
			if (QikUtil.isDev()) {
				throw new RuntimeException("BI has thrown an exception", e);
			}
			// This is null if the failure came before the list was created, otherwise the rows
			// gathered so far.
			return ret;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
	}

}
