/*
 * Serves a media store for tests: an in-memory videos table registered under MediaStore.AUTHORITY,
 * so the app's content resolver calls on MediaStore.Video.Media reach it. install creates the
 * provider and registers a receiver that scans a file whenever ACTION_MEDIA_SCANNER_SCAN_FILE is
 * broadcast with a file URI. scan inserts one row per call, so scanning the same path twice leaves
 * two entries, which count reports.
 */
package com.obnetra.android;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The phone's media store as the app uses it: the videos table (MediaStore.Video.Media), filled by
 * the media scanner when a file is scanned, queried and deleted through the content resolver.
 */
public class DeviceMediaStore extends ContentProvider {
	private SQLiteDatabase db;

	/** Installs the media store and its scanner, which answers ACTION_MEDIA_SCANNER_SCAN_FILE. */
	public static void install() {
		// The authority makes resolver calls on the MediaStore content URIs route to this
		// provider.
		Robolectric.buildContentProvider(DeviceMediaStore.class).create(MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// The broadcast carries a file URI. An IntentFilter that declares no data scheme matches
		// no intent that has data, so the scheme is required.
		filter.addDataScheme("file");
		QikApp.context().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				scan(intent.getData().getPath());
			}
		}, filter);
	}

	/** What the scanner stores for a video file. */
	public static void scan(String path) {
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, path);
		values.put(MediaStore.Video.Media.SIZE, file.length());
		// DATE_ADDED is stored in seconds, so the millisecond lastModified is divided by 1000;
		// 5123 ms becomes 5.
		values.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified() / 1000);
		values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
		// Every scanned file gets the same fixed duration of 1000 ms.
		values.put(MediaStore.Video.Media.DURATION, 1000);
		QikApp.cr().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** How many entries the media store has for the file. */
	public static int count(String path) {
		// The path is passed as a selection argument, so a path containing quotes needs no
		// escaping.
		Cursor cursor = QikApp.cr().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Video.Media.DATA + " = ?", new String[] { path }, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	@Override
	public boolean onCreate() {
		// create(null) gives an in-memory database, so entries last only as long as this provider
		// instance.
		db = SQLiteDatabase.create(null);
		// The column names match the MediaStore constants that scan writes and callers select on.
		db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, date_added INTEGER,"
				+ " _display_name TEXT, duration INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Every URI maps to the single video table, and the uri argument is not used.
		return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the URI; a failed insert yields an id of -1.
		return Uri.withAppendedPath(uri, Long.toString(db.insert("video", null, values)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("video", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("video", values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports video/mp4 as its type.
		return "video/mp4";
	}
}
