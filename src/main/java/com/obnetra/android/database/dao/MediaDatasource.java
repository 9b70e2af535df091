/*
 * Reads video entries from the MediaStore external content provider, limited to .3gp and .mp4
 * paths. A single lazily created instance holds one cursor. hardResetCursor opens that cursor,
 * sorted newest first, and caches its column indices. Callers position the cursor with moveTo and
 * then read the current row through the getters, so moveTo must come first. getDuration(String)
 * and getDate(String) instead run their own queries by exact path, and deleteEntry removes rows by
 * path.
 */
package com.obnetra.android.database.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.CursorUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;

public class MediaDatasource {
	private static final  String TAG = "MediaDatasource" ;

	/**
	 * Columns fetched by every query here; the cached indices are positions in this projection.
	 */
	private static final String[] PROJ = new String[] {
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.SIZE,
		MediaStore.Video.Media.DATE_ADDED,
		MediaStore.Video.Media.DISPLAY_NAME,
		MediaStore.Video.Media.DURATION
	};

	private static final String ORDER_BY = MediaStore.Video.Media.DATE_ADDED + " DESC";

    /**
     * Expands to ((LOWER(_data) LIKE '%.3gp') OR (LOWER(_data) LIKE '%.mp4')), so both extensions
     * match whatever their letter case.
     */
    private static final String WHERE = "(" +
            whereFileExtension(".3gp") + " OR " + whereFileExtension(".mp4") + ")";

    private Cursor mCursor;

    /**
     * Set by hardResetCursor; they stay -1 when the cursor is null or the constantsAvailable check
     * fails.
     */
    private int data_column_index = -1;
    private int name_column_index = -1;
    private int id_column_index = -1;
    private int date_column_index = -1;
    private int size_column_index = -1;
    private int duration_column_index = -1;

    private static String whereFileExtension(String extension){
        return "(LOWER(" + MediaStore.Video.Media.DATA + ") LIKE '%" + extension + "'" + ")" ;
    }

    /**
     * Holder idiom: the instance and its first query are created on the first getInstance call,
     * and the JVM runs this initialiser only once.
     */
    private static class LazyMediaDatasourceHolder {
		static MediaDatasource instance = new MediaDatasource(QikApp.context());
	}

	public static MediaDatasource getInstance(){
            return LazyMediaDatasourceHolder.instance;
	}

	private MediaDatasource(Context ctx) {
        hardResetCursor();
    }
    
    private boolean constantsAvailable(){
        return MediaStore.Audio.Media.DISPLAY_NAME != null &&
                MediaStore.Audio.Media.DATE_ADDED != null &&
                MediaStore.Audio.Media.DATA != null &&
                MediaStore.Audio.Media._ID != null &&
                MediaStore.Audio.Media.SIZE != null &&
                MediaStore.Audio.Media.DURATION != null;
    }

    /**
     * Removes MediaStore video rows whose DATA equals fname. The shared cursor is not refreshed
     * here, so update or hardResetCursor is needed before it shows the change.
     */
    public void deleteEntry(String fname) {
        ContentResolver cr = QikApp.cr();
        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CursorUtils.where(MediaStore.Video.Media.DATA).eq(fname).toString(), null);
    }

    /**
     * Returns -1 when no row matches or the query throws. The path must also end in .3gp or .mp4
     * to match.
     */
    public long getDuration(String filename) {
        ContentResolver cr = QikApp.cr();
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJ, MediaStore.Video.Media.DATA + " = ?" +
            " AND " + WHERE, new String[]{filename}, ORDER_BY);

        long duration = -1;
        try{
            if (cursor != null && cursor.moveToFirst()) {
                int duration_column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                duration = cursor.getLong(duration_column_index);
            }

        }catch (Exception e){
            QLog.e(TAG, "getDuration(String filename)> ", e);
        }
        if(cursor != null)cursor.close();
        return duration;
    }

    public long getDate(String filename) {
        ContentResolver cr = QikApp.cr();
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJ, MediaStore.Video.Media.DATA + " = ?" +
                " AND " + WHERE, new String[]{filename}, ORDER_BY);

        long date = -1;
        try{
            if (cursor != null && cursor.moveToFirst()) {
                int date_column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
                // DATE_ADDED is in seconds, so multiplying by 1000 gives milliseconds: 1300000000
                // becomes 1300000000000, the same unit as File.lastModified in the fallback.
                date = cursor.getLong(date_column_index) * 1000;
            }

        }catch (Exception e){
            QLog.e(TAG, "getDate(String filename)> ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // If no row matched, the file's modification time is used instead, so -1 is left only when
        // the file is missing as well.
        if(date == -1){
            //file system fallback
            File file = new File(filename);
            if(file.exists()){
                date = file.lastModified();
            }
        }
        return date;
    }

    /**
     * Closes any open cursor before replacing it. When camera-roll use is allowed, every .3gp or
     * .mp4 video is listed; otherwise only paths containing qikvideo are listed, whatever their
     * extension.
     */
    public void hardResetCursor() {
        if ( mCursor != null && !mCursor.isClosed() )
            mCursor.close();

        if ( QikUtil.isCameraRollUsageAllowed() )
            mCursor = QikApp.cr().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    PROJ, WHERE, null, ORDER_BY );
        else
            mCursor = QikApp.cr().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    PROJ, MediaStore.Video.Media.DATA + " LIKE ?", new String[] { "%qikvideo%" }, ORDER_BY );

        // Column indices are looked up once here so the per-row getters skip name lookups.
        // getColumnIndexOrThrow throws if a column is missing.
        if ( mCursor != null && constantsAvailable() ){
            name_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            date_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
            data_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            id_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            size_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            duration_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
        }
    }

    /**
     * Returns false for a null cursor or for a position outside 0 to getCount()-1.
     */
    public boolean moveTo(int position) {
        if ( mCursor != null )
            return mCursor.moveToPosition(position);
        else
            return false;
    }

    /**
     * The getters read whichever row the cursor is on. A null cursor gives the fallback value
     * without touching the cursor.
     */
    public String getFilename() {
        return mCursor == null ? "" : mCursor.getString(data_column_index);
    }

    public String getName() {
        return mCursor == null ? "" : mCursor.getString(name_column_index);
    }

    /**
     * Converted from seconds to milliseconds like getDate(String), but without the file-system
     * fallback.
     */
    public long getDate() {
        return mCursor == null ? 0 : mCursor.getLong(date_column_index) * 1000;
    }

    public int getMediaId() {
        return mCursor == null ? 0 : mCursor.getInt(id_column_index);
    }

    public long getSize() {
        // Reads size as long, so files over about 2 GB are reported correctly.
        return mCursor == null ? 0 : mCursor.getLong(size_column_index);
    }

    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public long getDuration() {
        return mCursor == null ? -1: mCursor.getLong(duration_column_index);
    }
    
	/**
	 * Re-runs the existing query in place. Unlike hardResetCursor, it does not re-check the
	 * camera-roll setting.
	 */
	public void update() {
		if (mCursor != null)
			mCursor.requery();
	}
}
