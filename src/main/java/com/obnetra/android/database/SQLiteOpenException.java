/*
 * Checked java.sql exception that wraps an Android SQLiteException raised while opening the
 * database.
 */
package com.obnetra.android.database;

import android.database.sqlite.SQLiteException;

import java.sql.SQLException;

public class SQLiteOpenException extends SQLException {
	private static final long serialVersionUID = 54270267310412842L;

	public SQLiteOpenException(final SQLiteException sqliteE) {
		super("Unpredictable SQLite open error", sqliteE);
	}
}
