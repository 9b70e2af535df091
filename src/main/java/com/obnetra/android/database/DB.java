/*
 * Keeps the app's local SQLite store for streams, their queued AV packets, properties, shares,
 * locations and cell ids, plus inbox, outbox, shortcuts and contacts. One DB object is built
 * lazily by getInstance through openDatabasePrivate. It wraps a single writable SQLiteDatabase,
 * opened through SmartDatabaseAccessor and migrated by an anonymous SQLiteOpenHelper. Each group
 * of tables is guarded by its own static lock: read-write for streams and packets, plain reentrant
 * for the rest. Many methods follow one pattern: check db, take the lock, run SQL, log any
 * RuntimeException, then close the cursor and unlock in finally. Several writes call
 * dbMonitor.pushUpdate with a flag naming what changed.
 */
package com.obnetra.android.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.UploadState;
import com.obnetra.android.network.ParsedRLE;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.FileUtils;
import com.obnetra.android.utilities.MemoryUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QSize;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Built only by openDatabasePrivate through the private constructor. Callers get the current
 * object from getInstance or openDatabase. Methods that test db return their empty default (null,
 * 0, false, -1 or an empty array) when it is null, which is the state dropDatabase leaves behind.
 */
public final class DB {
    private static final String TAG = "QikDB";
    /**
     * Guards AVPackets. Readers such as counts and getPendingAVPackets may run together, while
     * inserts, updates and deletes take the exclusive write side. closeCursors also takes the
     * write side around uploadingCursor.
     */
    private static final ReadWriteLock packetLock = new ReentrantReadWriteLock();
    private static final Lock packetReadLock = packetLock.readLock();
    private static final Lock packetWriteLock = packetLock.writeLock();
    /**
     * Guards Streams, and also Properties and Outbox: property and outbox writes take
     * streamWriteLock, and property reads and getOutboxMessages take streamReadLock. Both sides
     * are reentrant, so insertStream may take the write lock again while getOrCreateStream already
     * holds it.
     */
    private static final ReadWriteLock streamLock = new ReentrantReadWriteLock();
    private static final Lock streamReadLock = streamLock.readLock();
    private static final Lock streamWriteLock = streamLock.writeLock();
    /**
     * Plain reentrant locks, one each for Share, Locations, CellIds, Shortcuts, Inbox and
     * Contacts, so reads and writes on the same table exclude each other. All locks are static, so
     * they keep serializing access even across a dropped instance and the one that replaces it.
     */
    private static final Lock shareLock = new ReentrantLock();
    private static final Lock locationLock = new ReentrantLock();
    private static final Lock cellIdLock = new ReentrantLock();
    private static final Lock shortcutLock = new ReentrantLock();
    private static final Lock inboxLock = new ReentrantLock();
    private static final Lock contactLock = new ReentrantLock();
    /**
     * dropDatabase stores this as the SQLite user_version. On the next open SQLiteOpenHelper sees
     * -1, which is below LATEST_VERSION_CODE, and calls onUpgrade with oldVersion -1; that branch
     * rebuilds the schema from scratch instead of running migrations.
     */
    private static final int INVALID_VERSION = -1;
    /**
     * Schema version handed to SQLiteOpenHelper. A schema change needs a new "oldVersion < N"
     * block in onUpgrade and the same change in initDatabase, because fresh installs only run
     * initDatabase.
     */
    private static final int LATEST_VERSION_CODE = 20;
    public static final int MAX_RESTORE_CYCLES = 30;

    /**
     * Natural log of 2^30 (1 << 30 = 1073741824, which fits in an int), about 20.794.
     * getStreamUploadingStatus divides ln(total packets) by it to add a small bonus that grows
     * with stream length.
     */
    public static final double LOG_2POW30 = Math.log(1 << 30);

    /**
     * volatile so the unsynchronized fast path in getInstance sees a fully constructed DB once
     * another thread has published it.
     */
    private static volatile DB instance = null;
    /**
     * Static, so listeners held by the monitor outlive dropInstance and are shared by every DB
     * object.
     */
    public static final DBMonitor dbMonitor = new DBMonitor();

    /**
     * Set once by the constructor and cleared only by dropDatabase; the null checks throughout the
     * class rely on this.
     */
    private SQLiteDatabase db = null;
    /**
     * Compiled lazily by insertStream under streamWriteLock and reused for every later call, with
     * bindings cleared after each insert.
     */
    SQLiteStatement insertStreamStmt = null;
    
    private SQLiteCursor uploadingCursor = null;
    /**
     * Cursor kept between calls of getOrCreateStream and re-run with new selection arguments
     * instead of being reopened; closeCursors closes it and resets it to null so the next call
     * builds a fresh one.
     */
    private SQLiteCursor streamCursor = null;

    /**
     * Context wrapper that opens the database with fixed flags, sets the permissions of the database
     * folder and file, and recreates the database file when it cannot be opened.
     */
    private static class SmartDatabaseAccessor extends ContextWrapper {
        /**
         * Handles to framework methods that are not public, looked up once when the class loads.
         * If either lookup fails the static initializer throws, so the class cannot initialize and
         * openDatabasePrivate fails with it.
         */
        private static final Method context_setFilePermissionsFromMode;
        private static final Method fileUtils_setPermissions;
        static {
            try {
                Class<?> c;
                try {
                    // Tries the older context class name first and falls back to ContextImpl when
                    // that class is absent.
                    c = Class.forName("android.app.ApplicationContext");
                } catch (ClassNotFoundException e) {
                    c = Class.forName("android.app.ContextImpl");
                }
                context_setFilePermissionsFromMode = c.getDeclaredMethod("setFilePermissionsFromMode", String.class, int.class,
                        int.class);
                context_setFilePermissionsFromMode.setAccessible(true);
            } catch (Exception e) {
                throw new RuntimeException("android.app.ApplicationContext#setFilePermissionsFromMode(String, int, int)", e);
            }
            try {
                fileUtils_setPermissions = Class.forName("android.os.FileUtils").getDeclaredMethod("setPermissions", String.class,
                        int.class, int.class, int.class);
                fileUtils_setPermissions.setAccessible(true);
            } catch (Exception e) {
                throw new RuntimeException("android.os.FileUtils#setPermissions(String, int, int, int)", e);
            }
        }
        /**
         * Opens read-write, creates the file if it is missing, and skips localized collator setup.
         * The mode passed to openOrCreateDatabase is not used for opening, only for the file
         * permissions applied afterwards.
         */
        public static final int FLAGS = SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        public SmartDatabaseAccessor(Context base) {
            // Wraps the application context rather than the given one, so the accessor does not
            // hold on to an Activity or Service.
            super(base.getApplicationContext());
        }
        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            File dbPath = this.getDatabasePath(name);
            File dbFolder = dbPath.getParentFile();
            // The folder is created only when missing. Permission bits 0771 (octal: owner and
            // group rwx, others execute only) are applied only when this call actually created it.
            if (!dbFolder.isDirectory()) {
                if (dbFolder.mkdir()) {
                    try {
                        fileUtils_setPermissions.invoke(null, dbFolder.getPath(), 0771, -1, -1);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            String dbName = dbPath.getAbsolutePath();
            SQLiteDatabase sqLiteDatabase;
            try {
                // If the first open fails with SQLiteException, the file is taken as unreadable:
                // the failure is reported, the file deleted and the open retried once on an empty
                // file, so all stored data is lost.
                sqLiteDatabase = SQLiteDatabase.openDatabase(dbName, factory, FLAGS);
            } catch (SQLiteException e) {
                QLog.w_hoptoad(TAG, getClass().getSimpleName(), new SQLiteOpenException(e));
                FileUtils.deleteFile(dbPath);
                // The retry is not caught. A second SQLiteException propagates through
                // SQLiteOpenHelper out of getInstance.
                sqLiteDatabase = SQLiteDatabase.openDatabase(dbName, factory, FLAGS);
            }
            try {
                // Applies permissions derived from the caller's mode to the database file after it
                // is open; any reflection failure is rethrown as RuntimeException.
                context_setFilePermissionsFromMode.invoke(getApplicationContext(), dbName, mode, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return sqLiteDatabase;
        }
    }//SmartDatabaseAccessor

    /**
     * Lazy double-checked singleton. The fast path returns any non-null instance without locking.
     * Inside the DB.class monitor the instance is rebuilt when it is missing or its db was
     * cleared, and a build whose db is still null is turned into a RuntimeException rather than
     * handed out.
     */
    public static DB getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (DB.class) {
            if (instance == null || instance.db == null) {
                instance = openDatabasePrivate(QikApp.context());
            }
            if (instance.db == null) {
                throw new RuntimeException("Database failed to initialize for some reason");
            }
        }
        return instance;
    }

    /**
     * Synchronized on DB.class, the same monitor getInstance uses, so clearing cannot interleave
     * with a rebuild in progress.
     */
    protected static synchronized void dropInstance() {
        instance = null;
    }

    private DB(SQLiteDatabase sqLiteDatabase) {
        db = sqLiteDatabase;        
    }

    /**
     * Removes every packet row of one stream under the packet write lock; errors are only logged.
     */
    public void deleteStreamPackets(int streamId) {
        if (db != null) {
            try {
                packetWriteLock.lock();
                db.execSQL("DELETE FROM AVPackets WHERE Stream_Id = " + streamId + ";");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                packetWriteLock.unlock();
            }
        }

    }

    /**
     * Order matters: the schema is dropped and the version set to -1 while the handle is open,
     * then the handle is closed, cleared, and the singleton forgotten. The next getInstance
     * reopens the file, onUpgrade sees INVALID_VERSION and rebuilds empty tables.
     */
    public void dropDatabase() {
        dropDatabase(db);
        db.close();
        db = null;
        dropInstance();
    }

    /**
     * Drops every table and view, including RichObjects and Uploads, which current schemas no
     * longer create; IF EXISTS makes those harmless. If any statement throws, the remaining drops
     * and setVersion are skipped and the error is only logged.
     */
    private static void dropDatabase(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase != null) {
            try {
                QLog.v(TAG, "Dropping database");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Streams;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Properties;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Share;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ParsedPackets;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Locations;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS CellIds;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS AVPackets;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Trims;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS RichObjects;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Inbox;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Shortcuts;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Outbox;");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Contacts;");
                sqLiteDatabase.execSQL("DROP VIEW IF EXISTS Titles;");
                sqLiteDatabase.execSQL("DROP VIEW IF EXISTS Privacies;");
                sqLiteDatabase.execSQL("DROP VIEW IF EXISTS Uploads;");
                sqLiteDatabase.execSQL("DROP VIEW IF EXISTS SentAVPackets;");
                sqLiteDatabase.setVersion(INVALID_VERSION);
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Run once right after opening, so no stream stays flagged Live after the process restarts;
     * haveLiveStreams and haveDataToSend depend on this.
     */
    private void ensureNoLiveStreams() {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL("UPDATE Streams SET Live = 0;");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
        }
    }

    /**
     * Counts unsent packets of one stream; returns 0 when db is null, on error, or when none
     * exist.
     */
    public int getPendingAVPacketsCount(int streamId) {
        int count = 0;
        if (db != null) {
            Cursor cursor = null;
            try {
                packetReadLock.lock();
                cursor = db.rawQuery("SELECT COUNT(*) FROM AVPackets WHERE Sent = 0 AND Stream_Id = " + streamId, null);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                packetReadLock.unlock();
            }
        }
        return count;
    }

    /**
     * Returns at most 100 unsent packets of one stream in rowid order, or null when there are
     * none, the db is closed, or the query fails. Rows stay unsent until onAVPacketSent or
     * onAVPacketReport sets Sent = 1, so repeated calls keep returning the same batch until then.
     */
    public AVPacket[] getPendingAVPackets(int streamId) {
        AVPacket[] packets = null;
        if (db != null) {
            Cursor cursor = null;
            try {
                packetReadLock.lock();
                cursor = db.rawQuery("SELECT * FROM AVPackets WHERE Sent = 0 AND Stream_Id = " + streamId + " LIMIT 100", null);
                int count = cursor.getCount();
                if (count == 0) {
                    // Returning from inside the try still runs the finally block, so the cursor is
                    // closed and the read lock released.
                    return null;
                }
                if (cursor.moveToFirst()) {
                    packets = new AVPacket[count];
                    int index = 0;
                    int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                    int refIdIndex = cursor.getColumnIndex("Ref_Id");
                    int offsetIndex = cursor.getColumnIndex("Offset");
                    int sizeIndex = cursor.getColumnIndex("Size");
                    int containsAVIndex = cursor.getColumnIndex("Contains_AV");
                    int lastIndex = cursor.getColumnIndex("Last");
                    int sentIndex = cursor.getColumnIndex("Sent");
                    int timestampOffsetIndex = cursor.getColumnIndex("Timestamp_offset");
                    do {
                        // The array is sized from getCount, and the do-while visits each row
                        // exactly once, so index never exceeds count.
                        AVPacket avPacket = packets[index++] = new AVPacket();
                        avPacket.streamId = cursor.getInt(streamIdIndex);
                        avPacket.refId = cursor.getInt(refIdIndex);
                        avPacket.offset = cursor.getInt(offsetIndex);
                        avPacket.size = cursor.getInt(sizeIndex);
                        avPacket.containsAV = cursor.getInt(containsAVIndex) > 0;
                        avPacket.last = cursor.getInt(lastIndex) > 0;
                        avPacket.sent = cursor.getInt(sentIndex) > 0;
                        avPacket.timestamp_offset = cursor.getInt(timestampOffsetIndex);
                    } while (cursor.moveToNext());
                    // The new Exception only carries the caller's stack trace into the log;
                    // nothing is thrown.
                    QLog.d(TAG, "Pending AVPackets returned for stream " + streamId + ": " + packets.length, new Exception("stacktrace"));
                }
            } catch (RuntimeException e) {
                packets = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                packetReadLock.unlock();
            }
        }
        return packets;
    }

    /**
     * Returns every property not yet acknowledged (Completed = 0) across all streams. Both no rows
     * and an error give null, so callers cannot tell them apart.
     */
    public Property[] getPendingProperties() {
        Property[] properties = null;
        if (db != null) {
            streamReadLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM Properties WHERE Completed = 0", null);
                int count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    properties = new Property[count];
                    int index = 0;
                    int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                    int nameIndex = cursor.getColumnIndex("Property_Name");
                    int valueIndex = cursor.getColumnIndex("Property_Value");
                    int requestRefIdIndex = cursor.getColumnIndex("Request_Ref_Id");
                    int completedIndex = cursor.getColumnIndex("Completed");
                    int sendWhenCompletedIndex = cursor.getColumnIndex("Send_When_Completed");
                    do {
                        Property property = properties[index++] = new Property();
                        property.streamId = cursor.getInt(streamIdIndex);
                        property.name = cursor.getString(nameIndex);
                        // A NULL Property_Value or Request_Ref_Id leaves the object's field at its
                        // default rather than reading a converted value.
                        if (!cursor.isNull(valueIndex)) {
                            property.value = cursor.getString(valueIndex);
                        }
                        if (!cursor.isNull(requestRefIdIndex)) {
                            property.requestRefId = cursor.getInt(requestRefIdIndex);
                        }
                        property.completed = cursor.getInt(completedIndex) > 0;
                        property.sendWhenCompleted = cursor.getInt(sendWhenCompletedIndex) > 0;
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                properties = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                streamReadLock.unlock();
            }
        }
        return properties;
    }

    /**
     * Same mapping as getPendingProperties, restricted to one stream.
     */
    public Property[] getPendingProperties(int streamId) {
        Property[] properties = null;
        if (db != null) {
            streamReadLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM Properties WHERE Stream_Id = " + streamId + " AND Completed = 0", null);
                int count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    properties = new Property[count];
                    int index = 0;
                    int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                    int nameIndex = cursor.getColumnIndex("Property_Name");
                    int valueIndex = cursor.getColumnIndex("Property_Value");
                    int requestRefIdIndex = cursor.getColumnIndex("Request_Ref_Id");
                    int completedIndex = cursor.getColumnIndex("Completed");
                    int sendWhenCompletedIndex = cursor.getColumnIndex("Send_When_Completed");
                    do {
                        Property property = properties[index++] = new Property();
                        property.streamId = cursor.getInt(streamIdIndex);
                        property.name = cursor.getString(nameIndex);
                        if (!cursor.isNull(valueIndex)) {
                            property.value = cursor.getString(valueIndex);
                        }
                        if (!cursor.isNull(requestRefIdIndex)) {
                            property.requestRefId = cursor.getInt(requestRefIdIndex);
                        }
                        property.completed = cursor.getInt(completedIndex) > 0;
                        property.sendWhenCompleted = cursor.getInt(sendWhenCompletedIndex) > 0;
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                properties = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                streamReadLock.unlock();
            }
        }
        return properties;
    }

    /**
     * Returns uncompleted share requests of all streams; null when there are none or on error.
     * Rows are written by setStreamSharing and marked done by onStreamShareSuccess.
     */
    public Sharing[] getPendingSharings() {
        Sharing[] sharings = null;
        if (db != null) {
            shareLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM Share WHERE Completed = 0", null);
                int count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    sharings = new Sharing[count];
                    int index = 0;
                    int shareIdIndex = cursor.getColumnIndex("Share_Id");
                    int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                    int networkIndex = cursor.getColumnIndex("Network");
                    int messageIndex = cursor.getColumnIndex("Opt_Message");
                    int recipientsIndex = cursor.getColumnIndex("Recipients");
                    int requestRefIdIndex = cursor.getColumnIndex("Request_Ref_Id");
                    int completedIndex = cursor.getColumnIndex("Completed");
                    int sendWhenCompletedIndex = cursor.getColumnIndex("Send_When_Completed");
                    do {
                        Sharing sharing = sharings[index++] = new Sharing();
                        sharing.shareId = cursor.getInt(shareIdIndex);
                        sharing.streamId = cursor.getInt(streamIdIndex);
                        sharing.network = cursor.getString(networkIndex);
                        sharing.optMessage = cursor.getString(messageIndex);
                        sharing.recipients = cursor.getString(recipientsIndex);
                        if (!cursor.isNull(requestRefIdIndex)) {
                            sharing.requestRefId = cursor.getInt(requestRefIdIndex);
                        }
                        sharing.completed = cursor.getInt(completedIndex) > 0;
                        sharing.sendWhenCompleted = cursor.getInt(sendWhenCompletedIndex) > 0;
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                sharings = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                shareLock.unlock();
            }
        }
        return sharings;
    }

    /**
     * Per-stream variant of getPendingSharings with the same row mapping and null cases.
     */
    public Sharing[] getPendingSharings(int streamId) {
        Sharing[] sharings = null;
        if (db != null) {
            shareLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM Share WHERE Stream_Id = " + streamId + " AND Completed = 0", null);
                int count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    sharings = new Sharing[count];
                    int index = 0;
                    int shareIdIndex = cursor.getColumnIndex("Share_Id");
                    int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                    int networkIndex = cursor.getColumnIndex("Network");
                    int messageIndex = cursor.getColumnIndex("Opt_Message");
                    int recipientsIndex = cursor.getColumnIndex("Recipients");
                    int requestRefIdIndex = cursor.getColumnIndex("Request_Ref_Id");
                    int completedIndex = cursor.getColumnIndex("Completed");
                    int sendWhenCompletedIndex = cursor.getColumnIndex("Send_When_Completed");
                    do {
                        Sharing sharing = sharings[index++] = new Sharing();
                        sharing.shareId = cursor.getInt(shareIdIndex);
                        sharing.streamId = cursor.getInt(streamIdIndex);
                        sharing.network = cursor.getString(networkIndex);
                        sharing.optMessage = cursor.getString(messageIndex);
                        sharing.recipients = cursor.getString(recipientsIndex);
                        if (!cursor.isNull(requestRefIdIndex)) {
                            sharing.requestRefId = cursor.getInt(requestRefIdIndex);
                        }
                        sharing.completed = cursor.getInt(completedIndex) > 0;
                        sharing.sendWhenCompleted = cursor.getInt(sendWhenCompletedIndex) > 0;
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                sharings = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                shareLock.unlock();
            }
        }
        return sharings;
    }

    /**
     * Returns every cell-id row still waiting for acknowledgement; null when empty or on error.
     */
    public CellId[] getPendingCellIds() {
        CellId[] cellIds = null;
        if (db != null) {
            cellIdLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM CellIds WHERE Completed = 0", null);
                int count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    cellIds = new CellId[count];
                    int index = 0;
                    int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                    int dataIndex = cursor.getColumnIndex("Data");
                    int precisionIndex = cursor.getColumnIndex("Precision");
                    int completedIndex = cursor.getColumnIndex("Completed");
                    do {
                        CellId cellId = cellIds[index++] = new CellId();
                        cellId.streamId = cursor.getInt(streamIdIndex);
                        cellId.data = cursor.getString(dataIndex);
                        cellId.precision = cursor.getString(precisionIndex);
                        cellId.completed = cursor.getInt(completedIndex) > 0;
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                cellIds = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                cellIdLock.unlock();
            }
        }
        return cellIds;
    }

    /**
     * Returns all unacknowledged locations. Location_Id is carried along because onStreamLocation
     * later marks a single row by that id, while other tables are marked by stream.
     */
    public Location[] getPendingLocations() {
        Location[] locations = null;
        if (db != null) {
            locationLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM Locations WHERE Completed = 0", null);
                int count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    locations = new Location[count];
                    int index = 0;
                    int locationIdIndex = cursor.getColumnIndex("Location_Id");
                    int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                    int ltIndex = cursor.getColumnIndex("Lt");
                    int lgIndex = cursor.getColumnIndex("Lg");
                    int timestampIndex = cursor.getColumnIndex("Timestamp_UTC");
                    int precisionIndex = cursor.getColumnIndex("Precision");
                    int completedIndex = cursor.getColumnIndex("Completed");
                    do {
                        Location location = locations[index++] = new Location();
                        location.id = cursor.getInt(locationIdIndex);
                        location.streamId = cursor.getInt(streamIdIndex);
                        location.lt = cursor.getString(ltIndex);
                        location.lg = cursor.getString(lgIndex);
                        // Timestamp_UTC is read as an int; setStreamLocation writes it as an int
                        // number of seconds.
                        location.timestampUTC = cursor.getInt(timestampIndex);
                        location.precision = cursor.getString(precisionIndex);
                        location.completed = cursor.getInt(completedIndex) > 0;
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                locations = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                locationLock.unlock();
            }
        }
        return locations;
    }

    /**
     * CellIds is keyed by Stream_Id, so the query yields at most one row; null means none pending,
     * closed db or error.
     */
    public CellId getPendingCellId(int streamId) {
        CellId cellId = null;
        if (db != null) {
            cellIdLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM CellIds WHERE Completed = 0 AND Stream_Id = " + streamId, null);
                if (cursor.moveToFirst()) {
                    cellId = new CellId();
                    int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                    int dataIndex = cursor.getColumnIndex("Data");
                    int precisionIndex = cursor.getColumnIndex("Precision");
                    int completedIndex = cursor.getColumnIndex("Completed");
                    cellId.streamId = cursor.getInt(streamIdIndex);
                    cellId.data = cursor.getString(dataIndex);
                    cellId.precision = cursor.getString(precisionIndex);
                    cellId.completed = cursor.getInt(completedIndex) > 0;
                }
            } catch (RuntimeException e) {
                cellId = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                cellIdLock.unlock();
            }
        }
        return cellId;
    }

    /**
     * Returns streams whose upload was requested and not finished, excluding those carrying a
     * 'delete' property with any value other than 'false'. An empty array means nothing to upload;
     * null means the db is closed or the query failed. Upload_Started may be either value, so
     * streams mid-upload are included.
     */
    public Stream[] getStreamsToUpload() {
        Stream[] streams = null;
        if (db != null) {
            streamReadLock.lock();
            Cursor cursor = null;
            try {
                // The outer join keeps streams that have no 'delete' property; for them
                // Property_Value is NULL, IFNULL turns it into 'false', and the row passes. A
                // stream whose delete property is 'true' fails the last test and is skipped.
                cursor = db.rawQuery("SELECT s.* FROM Streams s LEFT OUTER JOIN Properties p ON s.Stream_Id = p.Stream_Id AND Property_Name = 'delete'"
                    + " WHERE Upload_Requested = 1 AND Upload_Finished = 0 "
                    + " AND IFNULL(Property_Value, 'false') = 'false'", null);
                int count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    streams = new Stream[count];
                    int index = 0;
                    int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                    int shortIdIndex = cursor.getColumnIndex("Short_Id");
                    int streamUuidIndex = cursor.getColumnIndex("Stream_Uuid");
                    int streamFileIndex = cursor.getColumnIndex("Stream_File");
                    int liveIndex = cursor.getColumnIndex("Live");
                    int protocolIndex = cursor.getColumnIndex("Protocol");
                    int startTimeIndex = cursor.getColumnIndex("Start_Time");
                    int startTimeUTCIndex = cursor.getColumnIndex("Start_Time_UTC");
                    int restoreCyclesIndex = cursor.getColumnIndex("Restore_Cycles");
                    int widthIndex = cursor.getColumnIndex("Width");
                    int heightIndex = cursor.getColumnIndex("Height");
                    int angleIndex = cursor.getColumnIndex("Angle");
                    int videoCodecIndex = cursor.getColumnIndex("video_codec");
                    int audioCodecIndex = cursor.getColumnIndex("audio_codec");
                    // The two index variables name the opposite columns, and the decode below
                    // swaps them back, so the Audio_Aux column ends up in stream.audioAux and
                    // Video_Aux in stream.videoAux.
                    int videoAuxIndex = cursor.getColumnIndex("Audio_Aux");
                    int audioAuxIndex = cursor.getColumnIndex("Video_Aux");
                    int audioChannelsIndex = cursor.getColumnIndex("Audio_Channels");
                    int audioSampleRateIndex = cursor.getColumnIndex("Audio_Sample_Rate");
                    do {
                        Stream stream = streams[index++] = new Stream();
                        stream.streamId = cursor.getInt(streamIdIndex);
                        stream.shortId = cursor.getInt(shortIdIndex);
                        if (!cursor.isNull(streamUuidIndex)) {
                            stream.streamUuid = cursor.getString(streamUuidIndex);
                        }
                        stream.streamFile = cursor.getString(streamFileIndex);
                        if (!cursor.isNull(startTimeIndex)) {
                            stream.startTime = cursor.getLong(startTimeIndex);
                        }
                        if (!cursor.isNull(startTimeUTCIndex)) {
                            stream.startTimeUTC = cursor.getInt(startTimeUTCIndex);
                        }
                        stream.live = cursor.getInt(liveIndex) > 0;
                        stream.protocol = cursor.getInt(protocolIndex);
                        stream.restoreCycles = cursor.getInt(restoreCyclesIndex);
                        stream.width = cursor.getInt(widthIndex);
                        stream.height = cursor.getInt(heightIndex);
                        stream.angle = cursor.getInt(angleIndex);
                        stream.videoCodec = cursor.getInt(videoCodecIndex);
                        stream.audioCodec = cursor.getInt(audioCodecIndex);
                        String videoAux = cursor.getString(videoAuxIndex);
                        String audioAux = cursor.getString(audioAuxIndex);
                        // Aux blobs are decoded only when support22 reports true, matching
                        // onCaptureStart, which stores them only under the same test; otherwise
                        // the fields keep their defaults.
                        if(QikUtil.support22()) {
                            if (videoAux != null) {
                                stream.audioAux =  Base64.decode(videoAux, Base64.DEFAULT);
                            }
                            if (audioAux != null) {
                                stream.videoAux =  Base64.decode(audioAux, Base64.DEFAULT);
                            }
                        }
                        if (!cursor.isNull(audioChannelsIndex)) {
                            stream.audioChannels = cursor.getInt(audioChannelsIndex);
                        }
                        if (!cursor.isNull(audioSampleRateIndex)) {
                            stream.audioSampleRate = cursor.getInt(audioSampleRateIndex);
                        }
                    } while (cursor.moveToNext());
                } else {
                    // An empty array, not null, so getValidShortIds can tell "no streams" from a
                    // failure.
                    streams = new Stream[0];
                }
            } catch (RuntimeException e) {
                streams = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                streamReadLock.unlock();
            }
        }
        return streams;
    }

    /**
     * True when any stream is live, any packet row exists, or any share is uncompleted; the checks
     * short-circuit in that order, each under its own lock.
     */
    final public boolean haveDataToSend() {
        if (haveLiveStreams() || havePendingPackets() || havePendingSharings()) {
            return true;
        }
        return false;
    }

    private boolean haveLiveStreams() {
        streamReadLock.lock();
        Cursor cursor = null;
        boolean haveLiveStreams = false;
        try {
            if (db != null) {
                cursor = db.rawQuery("SELECT count(*) FROM Streams WHERE Live = 1", null);
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    QLog.d(TAG, "count: " + count);
                    if (count > 0) {
                        haveLiveStreams = true;
                    }
                }
            }
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            closeCursor(cursor);
            streamReadLock.unlock();
        }
        return haveLiveStreams;
    }

    private boolean havePendingPackets() {
        packetReadLock.lock();
        Cursor cursor = null;
        boolean havePendingPackets = false;
        try {
            if (db != null) {
                // Counts all packet rows whatever their Sent flag, so a stream whose packets were
                // all sent still reports pending data until its rows are deleted by
                // deleteStreamAVPacket or deleteStreamPackets.
                cursor = db.rawQuery("SELECT COUNT(*) FROM AVPackets", null);
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0x0);
                    QLog.d(TAG, "packets count: " + count);
                    if (count > 0) {
                        havePendingPackets = true;
                    }
                }
            }
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            closeCursor(cursor);
            packetReadLock.unlock();
        }
        return havePendingPackets;
    }

    private boolean havePendingSharings() {
        shareLock.lock();
        Cursor cursor = null;
        boolean havePendingSharings = false;
        try {
            if (db != null) {
                cursor = db.rawQuery("SELECT COUNT(*) FROM Share WHERE Completed = 0", null);
                if (cursor.moveToFirst() && (cursor.getInt(0) > 0)) {
                    havePendingSharings = true;
                }
            }
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            closeCursor(cursor);
            shareLock.unlock();
        }
        return havePendingSharings;
    }

    /**
     * Runs a query whose first column of the first row is an int, under the lock the caller picks
     * for that table. Returns 0 when db is null, the query yields no row, or it throws.
     */
    private int getSingleAggregate(String query, Lock lock) {
        int counter = 0;
        if (db != null) {
            Cursor cursor = null;
            try {
                lock.lock();
                cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    counter = cursor.getInt(0);
                }
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                lock.unlock();
            }
        }
        return counter;
    }
    /**
     * Same filter as getStreamsToUpload plus Upload_Started = 0, so it counts streams requested
     * but not yet made available by setStreamAvailable.
     */
    public int getPendingStreamCount() {
        return getSingleAggregate(
        		"SELECT COUNT(*) FROM Streams s LEFT OUTER JOIN Properties p ON s.Stream_Id = p.Stream_Id AND Property_Name = 'delete'" +
        		"WHERE Upload_Requested = 1 AND Upload_Started = 0 AND Upload_Finished = 0 AND IFNULL(Property_Value, 'false') = 'false'",
        		streamReadLock);
    }

    /**
     * Short ids of the streams getStreamsToUpload returns, in the same order. Null when that call
     * returns null or db is null; an empty array when nothing is pending.
     */
    public int[] getValidShortIds() {
        int[] shortIds = null;
        try {
            if (db != null) {
                Stream[] streams = getStreamsToUpload();
                if (streams != null) {
                    shortIds = new int[streams.length];
                    for (int i = 0; i < streams.length; i++) {
                        shortIds[i] = streams[i].shortId;
                    }
                }
            }
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
            shortIds = null;
        }
        return shortIds;
    }

    /**
     * Creates every table, trigger and view with IF NOT EXISTS, so it can run on a partly built
     * schema. It serves onCreate, the INVALID_VERSION path and recovery from a failed upgrade. It
     * does not create the Uploads view, which only the version 11 upgrade creates and the version
     * 19 upgrade drops.
     */
    private static synchronized void initDatabase(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase != null) {
            try {
                QLog.d(TAG, "Creating DB schema ...");
                // Upload_Requested, Upload_Started and Upload_Finished default to 0, so a new row
                // starts in the LOCAL state that getOrCreateStream maps.
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Streams (Stream_Id INTEGER PRIMARY KEY AUTOINCREMENT, Short_Id INT(2), Stream_Uuid VARCHAR, Stream_File VARCHAR, Start_Ref_Id INT(4), Live INT(1), Protocol INT(1), Start_Time INT(8), Start_Time_UTC INT(4), Restore_Cycles INT(4), Width INT, Height INT, Angle INT, video_codec INT, audio_codec INT, chunk_size INT, Video_Aux VARCHAR, Audio_Aux VARCHAR, Audio_Channels INT(1), Audio_Sample_Rate INT,Upload_Requested INT(1) NOT NULL DEFAULT 0, Upload_Started INT(1) NOT NULL DEFAULT 0, Upload_Finished INT(1) NOT NULL DEFAULT 0);");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Properties (Stream_Id INTEGER, Property_Name VARCHAR, Property_Value VARCHAR, Completed INT(1), Request_Ref_Id INT(4), Send_When_Completed INT(1), PRIMARY KEY(Stream_Id, Property_Name), FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Share (Share_Id INTEGER PRIMARY KEY AUTOINCREMENT, Stream_Id INTEGER, Network VARCHAR, Opt_Message VARCHAR, Recipients VARCHAR, Completed INT(1), Request_Ref_Id INT(4), Send_When_Completed INT(1), FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS ParsedPackets (Stream_Id INTEGER, Ref_Id INT(4), Offset INT(8), Size INT(8), Timestamp INT(4), Packet_Type INT(1), Keyframe INT(1), Sent INT(1), PRIMARY KEY(Stream_Id, Ref_Id), FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Locations (Location_Id INTEGER PRIMARY KEY AUTOINCREMENT, Stream_Id INTEGER, Lt VARCHAR, Lg VARCHAR, Timestamp_UTC INT(4), Precision VARCHAR, Completed INT(1), Request_Ref_Id INT(4), FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
                // Stream_Id is the primary key here, so a stream can hold only one cell-id row; a
                // second setStreamCellId for the same stream fails on the constraint.
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS CellIds (Stream_Id INTEGER PRIMARY KEY, Data VARCHAR, Precision VARCHAR, Completed INT(1), Request_Ref_Id INT(4), FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
                // The (Stream_Id, Ref_Id) key is what lets addAVPacket use INSERT OR REPLACE for
                // sent packets and INSERT OR IGNORE for new ones.
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS AVPackets (Stream_Id INTEGER, Ref_Id INT(4), Offset INT(8), Size INT(8), Contains_AV INT(1), Last INT(1), Sent INT(1), Timestamp_offset INT(4), PRIMARY KEY(Stream_Id, Ref_Id), FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Shortcuts (Shortcut_Id INTEGER PRIMARY KEY AUTOINCREMENT, Contact_Id INT(4), Shortcut_Type INT(2), Lookup_Key VARCHAR);");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Trims (Stream_Id INTEGER PRIMARY KEY, Start_Timestamp INT(4), End_Timestamp INT(4), FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
                // Time_UTC is unique with REPLACE on conflict. addIncomingMessage's own OR IGNORE
                // overrides that column rule, so a duplicate time is dropped there rather than
                // replacing the row.
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Inbox(Message_Id INTEGER PRIMARY KEY AUTOINCREMENT, Stream_Uuid VARCHAR, sharing_link VARCHAR, Sender VARCHAR, Title VARCHAR, Time_UTC INT(8) UNIQUE ON CONFLICT REPLACE, Unread INT(1), Vod_url VARCHAR, LastUpdateTime_UTC INT(8), Location VARCHAR,  Deleted INT(1));");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Outbox(Message_Id INTEGER PRIMARY KEY AUTOINCREMENT, Stream_Id INTEGER, Stream_Uuid VARCHAR, Recipient VARCHAR, Title VARCHAR, Time_UTC INT(8));");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Contacts(QikId VARCHAR PRIMARY KEY, Deleted INT);");
                // Whenever Streams.Stream_Uuid changes (as setStreamAvailable does), this copies
                // the new value into every Outbox row of the same stream.
                sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS UUID_SYNC AFTER UPDATE OF Stream_Uuid ON Streams BEGIN UPDATE OUTBOX SET Stream_Uuid=NEW.Stream_Uuid WHERE Stream_Id=NEW.Stream_Id; END");
                // Titles and Privacies expose the 'title' and 'privacy' properties as columns;
                // getOrCreateStream joins them.
                sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS Titles AS SELECT Stream_Id, Property_Value as Title FROM Properties WHERE Property_Name = 'title'");
                sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS Privacies AS SELECT Stream_Id, Property_Value as Privacy FROM Properties WHERE Property_Name = 'privacy'");
                // Total bytes of sent packets per stream.
                sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS SentAVPackets AS SELECT Stream_Id, SUM(Size) as Size FROM AVPackets WHERE Sent=1 GROUP BY Stream_Id");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Inserts a new stream row for a capture and returns its Stream_Id. Returns 1 when the id
     * query yields no row, and -1 when db is null or the insert fails.
     */
    public int onCaptureStart(int shortId, String streamFile, int protocol, boolean isLive, QSize resolution, int angle, int videoCodec, int audioCodec, byte[] videoAux, byte[] audioAux, Integer audioChannels, Integer audioSampleRate, boolean requestUpload) {
        if (db != null) {
            Cursor cursor = null;
            try {
                streamWriteLock.lock();
                QLog.d(TAG, "DB = " + db);

                String videoAuxValue = "NULL";
                String audioAuxValue = "NULL";

                // Aux data is stored only when support22 is true; otherwise the SQL literal NULL
                // goes in.
                if(QikUtil.support22()) {
                    if (videoAux != null) {
                        // Base64 output holds only letters, digits, '+', '/', '=' and line breaks,
                        // never a single quote, so wrapping it in quotes makes a well-formed SQL
                        // string literal.
                        videoAuxValue = "'" + Base64.encodeToString(videoAux, Base64.DEFAULT) + "'";
                    }
                    if (audioAux != null) {
                        audioAuxValue = "'" + Base64.encodeToString(audioAux, Base64.DEFAULT) + "'";
                    }
                }
                QLog.v(TAG, "videoAux: "+ videoAuxValue);
                QLog.v(TAG, "audioAux: "+ audioAuxValue);


                // Only streamFile is bound as a parameter; every other value is concatenated as a
                // literal. Start_Time takes milliseconds, Start_Time_UTC seconds cast to int,
                // Restore_Cycles starts at 0 and chunk_size is fixed at 32768.
                db.execSQL("INSERT INTO Streams (Short_Id, Stream_File, Protocol, Live, Start_Time, Start_Time_UTC, Restore_Cycles, Width, Height, Angle, video_codec, audio_codec, chunk_size, Video_Aux, Audio_Aux, Audio_Channels, Audio_Sample_Rate, Upload_Requested) VALUES (" + shortId + ",?," + protocol + "," + (isLive ? 1 : 0) + "," + System.currentTimeMillis() + "," + (int)(System.currentTimeMillis() / 1000) + ",0," + resolution.mWidth + "," + resolution.mHeight + "," + angle + ", " + videoCodec + ", " + audioCodec+ ", " + "32768" + "," + videoAuxValue + "," + audioAuxValue
                            + ","+ (audioChannels != null ? audioChannels.toString() : "NULL")
                            + ","+ (audioSampleRate != null ? audioSampleRate.toString() : "NULL")
                            + "," + (requestUpload?1:0)
                            + ")", new Object[] { streamFile });
                // The largest Stream_Id is the row just inserted, because ids autoincrement and
                // every stream insert in this class holds streamWriteLock.
                cursor = db.rawQuery("SELECT MAX(Stream_Id) FROM Streams", null);
                dbMonitor.pushUpdate(DBMonitor.STREAMS_UPDATED);

                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
                return 1;
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
            	if (cursor != null) {
            		cursor.close();
            	}
                streamWriteLock.unlock();
            }
        }
        return -1;
    }

    /**
     * The statement has no WHERE clause, so every stream's Live flag is cleared; streamId is not
     * used.
     */
    public void onCaptureStop(int streamId) {
        try {
            streamWriteLock.lock();
            if (db != null) {
                db.execSQL("UPDATE Streams SET Live = 0;");
            }
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            streamWriteLock.unlock();
        }
    }

    /**
     * Empty body: the report is ignored and ParsedPackets is not written.
     */
    public void onParsedPacketReport(int streamId, ParsedRLE rle) {
    }


    /**
     * Treats the report as the complete set of acknowledged packets: first every packet of the
     * stream is reset to unsent, then those whose Ref_Id matches the condition built from rle are
     * set to sent. Both run under one write lock but not in a transaction, so a failure between
     * them leaves all packets unsent.
     */
    public void onAVPacketReport(int streamId, ParsedRLE rle) {
        if (db != null) {
            try {
                packetWriteLock.lock();
                db.execSQL("UPDATE AVPackets SET Sent = 0 WHERE Stream_Id = " + streamId + ";");
                // When rle yields no condition the second update is skipped and every packet of
                // the stream stays unsent.
                String sqlCondition = rle.getSQLCondition("Ref_Id");
                if (sqlCondition != null) {
                    db.execSQL("UPDATE AVPackets SET Sent = 1 WHERE Stream_Id = " + streamId + " AND (" + sqlCondition + ");");
                }
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                packetWriteLock.unlock();
            }
        }
    }

    /**
     * Empty body: the server time is ignored.
     */
    public void onServerUTC(int timestamp) {
    }

    /**
     * Adds one to Restore_Cycles of one stream; setStreamRequested(streamId, true) puts it back to
     * 0.
     */
    public void onRestore(int streamId) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL("UPDATE Streams SET Restore_Cycles = Restore_Cycles + 1 WHERE Stream_Id = " + streamId + ";");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
        }
    }

    /**
     * Requesting marks the stream for upload and resets Restore_Cycles. Cancelling clears all
     * three upload flags, returning the stream to LOCAL.
     */
    public void setStreamRequested(int streamId, boolean isRequested) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL((isRequested ?
                        "UPDATE Streams SET Upload_Requested = 1, Restore_Cycles = 0 ":
                        "UPDATE Streams SET Upload_Requested = 0, Upload_Started = 0, Upload_Finished = 0 ")
                        + "WHERE Stream_Id = " + streamId);
                QLog.d(TAG, "Requested => " + streamId);
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
            // Notifications go out after unlocking, and even when the update threw.
            pushSharingUpdate();
            dbMonitor.pushUpdate(DBMonitor.LOCATIONS_UPDATED);
            dbMonitor.pushUpdate(DBMonitor.PROPS_UPDATED);
        }
    }

    /**
     * Resets requested and started on every unfinished stream, so getStreamsToUpload returns none
     * of them until they are requested again; finished streams keep their flags.
     */
    public void clearUploadingStreams() {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL("UPDATE Streams SET Upload_Requested = 0, Upload_Started = 0 WHERE Upload_Finished = 0");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
        }
    }

    /**
     * A non-null uuid stores the server id, marks the upload started and, through the UUID_SYNC
     * trigger, updates matching Outbox rows. A null uuid clears the id and the started and
     * finished flags but leaves Upload_Requested as it was.
     */
    public void setStreamAvailable(int streamId, String uuid) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                if (uuid != null) {
                    db.execSQL("UPDATE Streams SET Stream_Uuid = ?, Upload_Started = 1 WHERE Stream_Id = " + streamId, new Object[] { uuid });
                } else {
                    db.execSQL("UPDATE Streams SET Stream_Uuid = NULL, Upload_Started = 0, Upload_Finished = 0 WHERE Stream_Id = " + streamId);
                }
                QLog.d(TAG, "Available => " + streamId + ": " + uuid);
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
            // Listeners are notified only when the stream became available.
            if (uuid != null) {
                pushSharingUpdate();
                dbMonitor.pushUpdate(DBMonitor.LOCATIONS_UPDATED);
                dbMonitor.pushUpdate(DBMonitor.PROPS_UPDATED);
            }
        }
    }

    /**
     * Only a started stream can be finished. For example, a stream that was requested but never
     * passed to setStreamAvailable keeps Upload_Finished = 0 after this call.
     */
    public void setStreamUploaded(int streamId) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL("UPDATE Streams SET Upload_Finished = 1 WHERE Upload_Started = 1 AND Stream_Id = " + streamId);
                QLog.d(TAG, "Uploaded => " + streamId);
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
            pushSharingUpdate();
            dbMonitor.pushUpdate(DBMonitor.LOCATIONS_UPDATED);
            dbMonitor.pushUpdate(DBMonitor.PROPS_UPDATED);
        }

    }

    /**
     * Same as getInstance.
     */
    public static DB openDatabase() {
        return getInstance();
    }

    /**
     * Builds the helper over file "Qik" at version 20 and opens it; SQLiteOpenHelper decides
     * between onCreate and onUpgrade from the stored version.
     */
    private static DB openDatabasePrivate(Context context) {
        SQLiteOpenHelper sqLiteOpenHelper = new SQLiteOpenHelper(new SmartDatabaseAccessor(context), "Qik", null, LATEST_VERSION_CODE) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                QLog.v(TAG, "Creating database");
                initDatabase(sqLiteDatabase);
            }
            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                QLog.w(TAG, "Upgrading DB from " + oldVersion + " to " + newVersion);
                // Version -1 comes only from dropDatabase, whose tables are already gone, so the
                // schema is built fresh instead of migrated.
                if (oldVersion == INVALID_VERSION) {
                    initDatabase(sqLiteDatabase);
                    return;
                }
                try {
                    // Each block tests oldVersion < N and none return early, so the steps run
                    // cumulatively in order. Upgrading from 9 skips the first six blocks and runs
                    // those for 10 through 20.
                    if (oldVersion < 4) {
                        // Databases older than 4 lose every Share row here, since the table is
                        // dropped and recreated empty.
                        sqLiteDatabase.execSQL("DROP TABLE Share;");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Share (Share_Id INTEGER PRIMARY KEY AUTOINCREMENT, Stream_Id INTEGER, Network VARCHAR, Opt_Message VARCHAR, Recipients VARCHAR, Completed INT(1), Request_Ref_Id INT(4), Send_When_Completed INT(1), FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
                    }
                    if (oldVersion < 5) {
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Restore_Cycles INT(4);");
                        sqLiteDatabase.execSQL("UPDATE Streams SET Restore_Cycles = 0;");
                    }
                    if (oldVersion < 6) {
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Width INT;");
                        sqLiteDatabase.execSQL("UPDATE Streams SET Width = 0;");
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Height INT;");
                        sqLiteDatabase.execSQL("UPDATE Streams SET Height = 0;");
                    }
                    if (oldVersion < 7) {
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Angle INT;");
                        sqLiteDatabase.execSQL("UPDATE Streams SET Angle = 0;");
                    }
                    if (oldVersion < 8) {
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Outbox(Message_Id INTEGER PRIMARY KEY AUTOINCREMENT, Stream_Id INTEGER, Stream_Uuid VARCHAR, Recipient VARCHAR, Title VARCHAR, Time_UTC INT(8));");
                        sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS UUID_SYNC AFTER UPDATE OF Stream_Uuid ON Streams BEGIN UPDATE OUTBOX SET Stream_Uuid=NEW.Stream_Uuid WHERE Stream_Id=NEW.Stream_Id; END");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Inbox(Message_Id INTEGER PRIMARY KEY AUTOINCREMENT, Stream_Uuid VARCHAR, Sender VARCHAR, Title VARCHAR, Time_UTC INT(8) UNIQUE ON CONFLICT REPLACE, Unread INT(1), Vod_url VARCHAR, LastUpdateTime_UTC INT(8), Deleted INT(1));");
                    }
                    if (oldVersion < 9) {
                        sqLiteDatabase.execSQL("ALTER TABLE AVPackets ADD Timestamp_offset INT(4);");
                        sqLiteDatabase.execSQL("UPDATE AVPackets SET Timestamp_offset = 0;");
                    }
                    if (oldVersion < 10) {
                        sqLiteDatabase.execSQL("ALTER TABLE Inbox ADD Location VARCHAR;");
                        sqLiteDatabase.execSQL("UPDATE Inbox SET Location = '';");
                    }
                    if (oldVersion < 11) {
                        sqLiteDatabase.execSQL("CREATE VIEW Titles AS SELECT Stream_Id, Property_Value as Title FROM Properties WHERE Property_Name = 'title'");
                        sqLiteDatabase.execSQL("CREATE VIEW Privacies AS SELECT Stream_Id, Property_Value as Privacy FROM Properties WHERE Property_Name = 'privacy'");
                        // WARNING: THE VIEW BELOW IS DROPPED IN UPGRADE TO VERSION 19. THIS MEANS THAT YOU HAVE TO ADJUST VERSION 19 UPGRADE CODE IN CASE YOU MODIFY THE VIEW BELOW!
                        sqLiteDatabase.execSQL("CREATE VIEW Uploads AS SELECT Stream_Id, SUM(Size) as Upload FROM AVPackets WHERE Sent = 0 GROUP BY Stream_Id");
                    }
                    if (oldVersion < 12) {
                        sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS SentAVPackets AS SELECT Stream_Id, SUM(Size) as Size FROM AVPackets WHERE Sent=1 GROUP BY Stream_Id");
                    }
                    if (oldVersion < 13) {
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Contacts(QikId VARCHAR PRIMARY KEY, Deleted INT);");
                    }
                    if (oldVersion < 14) {
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DefaultPhones(contact_id int PRIMARY KEY, default_phone varchar);");
                    }
                    if (oldVersion < 15) {
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD video_codec INT;");
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD audio_codec INT;");
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD chunk_size INT;");
                        sqLiteDatabase.execSQL("UPDATE Streams SET video_codec = 0, audio_codec = 0, chunk_size = 32768");
                    }
                    if (oldVersion < 16) {
                        sqLiteDatabase.execSQL("ALTER TABLE Inbox ADD sharing_link varchar;");
                        sqLiteDatabase.execSQL("UPDATE Inbox SET sharing_link = null");
                    }
                    if (oldVersion < 17) {
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS RichObjects;");
                    }
                    if (oldVersion < 18) {
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Video_Aux VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Audio_Aux VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Audio_Channels INT(1);");
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Audio_Sample_Rate INT;");
                    }
                    if (oldVersion < 19) {
                        // The version 19 steps must run in this order. Upload is filled from the
                        // Uploads view before the view is dropped, and the new flags are derived
                        // from Upload before they are relied on. The Upload column stays in
                        // Streams afterwards.
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Upload INT;");
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Upload_Requested INT(1) NOT NULL DEFAULT 0;");
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Upload_Started INT(1) NOT NULL DEFAULT 0;");
                        sqLiteDatabase.execSQL("ALTER TABLE Streams ADD Upload_Finished INT(1) NOT NULL DEFAULT 0;");
                        // Uploads sums the sizes of unsent packets per stream, so Upload stays
                        // NULL for streams with no unsent packets.
                        sqLiteDatabase.execSQL("UPDATE Streams SET Upload = (SELECT Upload from Uploads WHERE Uploads.Stream_Id = Streams.Stream_Id);");
                        // Streams that still had unsent packets are treated as requested and
                        // started, so uploading resumes.
                        sqLiteDatabase.execSQL("UPDATE Streams SET Upload_Requested = 1, Upload_Started = 1 WHERE Upload IS NOT NULL;");
                        // Streams with no unsent packets but a server uuid are treated as
                        // finished; the rest stay LOCAL.
                        sqLiteDatabase.execSQL("UPDATE Streams SET Upload_Finished = 1 WHERE Upload IS NULL AND Stream_Uuid IS NOT NULL;");
                        sqLiteDatabase.execSQL("DROP VIEW Uploads");
                    }
                    if (oldVersion < 20) {
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS DefaultPhones");
                    }
                } catch (Throwable e) {
                    QLog.e(TAG, "Database update failed: " + oldVersion + " -> " + newVersion + ". Re-creating DB schema from scratch.");
                    dropDatabase(sqLiteDatabase);
                    initDatabase(sqLiteDatabase);
                }
            }
        };
        // getWritableDatabase runs onCreate or onUpgrade; an exception from opening propagates out
        // of getInstance.
        DB database = new DB(sqLiteOpenHelper.getWritableDatabase());
        database.ensureNoLiveStreams();
        return database;
    }
    
    /**
     * Inserts or replaces the contact's row keyed by QikId, so repeat calls just flip Deleted.
     * Failures, including a closed db, are logged at debug level and swallowed.
     */
    public void markContactAs(final String qikId, final boolean deleted) {
        try {
            contactLock.lock();
            db.execSQL("INSERT OR REPLACE INTO Contacts (qikId, Deleted) VALUES (?, " + (deleted ? "1" : "0") + ")", new Object[] { qikId });
        } catch (Throwable t) {
            QLog.d(TAG, "Failed to mark [" + qikId + "] as deleted", t);
        } finally {
            contactLock.unlock();
        }
    }
    
    /**
     * True only when a row exists with Deleted = 1. An unknown id or any failure gives false.
     */
    public boolean isContactDeleted(final String qikId) {
        boolean result = false;
        try {
            Cursor cursor = null;
            contactLock.lock();
            try {
                cursor = db.rawQuery("SELECT (Deleted) FROM Contacts WHERE qikId=?", new String[] { qikId });
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0) == 1;
                }
            } catch (Throwable t) {
                QLog.d(TAG, "Failed to determine if [" + qikId + "] is deleted", t);
            } finally {
                closeCursor(cursor);
            }
        } finally {
            contactLock.unlock();
        }
        QLog.d(TAG, "[" + qikId + "] is " + (result ? "deleted" : "not deleted"));
        return result;
    }

    /**
     * Marks one property of a stream as acknowledged with the server's reference id, which drops
     * it from getPendingProperties.
     */
    public void onStreamProperty(int streamId, String propertyName, int refId) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL("UPDATE Properties SET Request_Ref_Id = " + refId + ", Completed = 1 WHERE Stream_Id = " + streamId + " AND Property_Name = ?;", new Object[] { propertyName });
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
        }
    }

    /**
     * Marks one share row as done by its Share_Id and records the request reference.
     */
    public void onStreamShareSuccess(int shareId, int requestRefId) {
        if (db != null) {
            try {
                shareLock.lock();
                db.execSQL("UPDATE Share SET Request_Ref_Id = " + requestRefId + ", Completed = 1 WHERE Share_Id = " + shareId+ ";");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                shareLock.unlock();
            }
        }
    }

    /**
     * Removes only the stream's uncompleted shares; completed ones stay.
     */
    public void onStreamShareCancelled(int streamId) {
        if (db != null) {
            try {
                shareLock.lock();
                db.execSQL("DELETE FROM Share WHERE Stream_Id = " + streamId + " AND Completed = 0;");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                shareLock.unlock();
            }
        }
    }

    /**
     * Acknowledges a single location row by Location_Id.
     */
    public void onStreamLocation(int locationId, int requestRefId) {
        if (db != null) {
            try {
                locationLock.lock();
                db.execSQL("UPDATE Locations SET Request_Ref_Id = " + requestRefId + ", Completed = 1 WHERE Location_Id = " + locationId + ";");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                locationLock.unlock();
            }
        }
    }

    /**
     * Acknowledges the stream's single cell-id row.
     */
    public void onStreamCellId(int streamId, int requestRefId) {
        if (db != null) {
            try {
                cellIdLock.lock();
                db.execSQL("UPDATE CellIds SET Request_Ref_Id = " + requestRefId + ", Completed = 1 WHERE Stream_Id = " + streamId + ";");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                cellIdLock.unlock();
            }
        }
    }

    /**
     * Replaces a property: the delete clears any old row first, since the (Stream_Id,
     * Property_Name) key would reject a second insert. The new row is positional, in table column
     * order, with Completed 0 and Request_Ref_Id NULL, so getPendingProperties returns it again
     * until onStreamProperty acknowledges it.
     */
    public void setStreamProperty(int streamId, String propertyName, String propertyValue, boolean sendWhenCompleted) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL("DELETE FROM Properties WHERE Stream_Id = " + streamId + " AND Property_Name = ?;", new Object[] { propertyName });
                db.execSQL(new StringBuilder().append("INSERT INTO Properties VALUES (")
                .append(streamId).append(",?,?,0,NULL,").append(sendWhenCompleted ? 0x1 : 0x0).append(");").toString(),
                new Object[] { propertyName, propertyValue });
                dbMonitor.pushUpdate(DBMonitor.PROPS_UPDATED);
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
        }
    }

    /**
     * Queues a new share row as uncompleted; several shares per stream are allowed since Share_Id
     * autoincrements.
     */
    public void setStreamSharing(int streamId, String network, String optMessage, String recipients, boolean sendWhenCompleted) {
        if (db != null) {
            try {
                shareLock.lock();
                db.execSQL(new StringBuilder()
                .append("INSERT INTO Share (Stream_Id, Network, Opt_Message, Recipients, Completed, Send_When_Completed) VALUES (")
                .append(streamId).append(",?,?,?,0,")
                .append(sendWhenCompleted ? 0x1 : 0).append(");").toString(),
                new Object[] { network, optMessage, recipients });
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
                // Returning from the catch skips the SHARINGS_UPDATED notification, and the
                // finally still releases shareLock.
                return;
            } finally {
                shareLock.unlock();
            }
            dbMonitor.pushUpdate(DBMonitor.SHARINGS_UPDATED);
        }
    }

    /**
     * Queues a location as uncompleted; the notification is sent even when the insert failed.
     */
    public void setStreamLocation(int streamId, String lt, String lg, int timestampUTC, String precision) {
        if (db != null) {
            try {
                locationLock.lock();
                db.execSQL(new StringBuilder().append("INSERT INTO Locations (Stream_Id, Lt, Lg, Timestamp_UTC, Precision, Completed) VALUES (")
                .append(streamId).append(",?,?,").append(timestampUTC).append(",?,0);").toString(),
                new Object[] { lt, lg, precision });
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                locationLock.unlock();
            }
            dbMonitor.pushUpdate(DBMonitor.LOCATIONS_UPDATED);
        }
    }

    /**
     * The notification is inside the try, so it is skipped when the insert fails, for example on a
     * second cell id for the same stream.
     */
    public void setStreamCellId(int streamId, String data, String precision) {
        if (db != null) {
            try {
                cellIdLock.lock();
                db.execSQL(new StringBuilder().append("INSERT INTO CellIds (Stream_Id, Data, Precision, Completed) VALUES (")
                .append(streamId).append(",?,?,0);").toString(),
                new Object[] { data, precision });
                dbMonitor.pushUpdate(DBMonitor.CELLIDS_UPDATED);
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                cellIdLock.unlock();
            }
        }
    }

    /**
     * Starts a transaction on the shared handle without any table lock. Each call must be matched
     * by endTransaction on the same thread.
     */
    public void beginTransaction() {
    	try {
	        if (db != null) {
	            db.beginTransaction();
	        }
    	} catch (RuntimeException e) {
    		QLog.e(TAG, Log.getStackTraceString(e));
    	}
    }

    /**
     * Commits only when success is true; otherwise endTransaction rolls back every change since
     * beginTransaction.
     */
    public void endTransaction(boolean success) {
    	try {
	        if (db != null) {
	            if (success) {
	                db.setTransactionSuccessful();
	            }
	            db.endTransaction();
	        }
    	} catch (RuntimeException e) {
    		QLog.e(TAG, Log.getStackTraceString(e));
    	}
    }

    /**
     * Empties eleven tables without taking any lock; Contacts rows and the schema are kept. A
     * failure stops the sequence, leaving later tables untouched.
     */
    public void clear() {
   	try {
	        if (db != null) {
	            db.execSQL("DELETE FROM Streams;");
	            db.execSQL("DELETE FROM Properties;");
	            db.execSQL("DELETE FROM Share;");
	            db.execSQL("DELETE FROM ParsedPackets;");
	            db.execSQL("DELETE FROM Locations;");
	            db.execSQL("DELETE FROM CellIds;");
	            db.execSQL("DELETE FROM AVPackets;");
	            db.execSQL("DELETE FROM Shortcuts;");
	            db.execSQL("DELETE FROM Trims;");
	            db.execSQL("DELETE FROM Inbox;");
	            db.execSQL("DELETE FROM Outbox;");
	        }
    	} catch (RuntimeException e) {
    		QLog.e(TAG, Log.getStackTraceString(e));
    	}
    }

    /**
     * Returns the stored value of one property, or null when absent, on error, or when db is null.
     */
    public String getProperty(int streamId, String propertyName) {
        String propertyValue = null;
        if (db != null) {
            streamReadLock.lock();
            Cursor cursor = null;
        	try {
	            cursor = db.rawQuery("SELECT Property_Value FROM Properties WHERE Stream_Id = " + streamId + " AND Property_Name = ?", new String[] { propertyName });
	            if (cursor.moveToFirst()) {
	                propertyValue = cursor.getString(0);
	            }
        	} catch (RuntimeException e) {
        		QLog.e(TAG, Log.getStackTraceString(e));
        	} finally {
        		closeCursor(cursor);
        		streamReadLock.unlock();
        	}
        }
        return propertyValue;
    }

    /**
     * COUNT(Size) counts sent packet rows with a non-null Size, so the result is a packet count,
     * not bytes.
     */
    public int getReceivedAVPacketsSize() {
        return getSingleAggregate("SELECT COUNT(Size) FROM AVPackets WHERE Sent = 1", packetReadLock);
    }

    public int getReceivedAVPacketsSizeForStream(int streamId) {
        return getSingleAggregate("SELECT COUNT(Size) FROM AVPackets WHERE Sent = 1 AND Stream_Id = " + streamId, packetReadLock);
    }

    /**
     * SUM of Size gives bytes of all packets of the stream, sent or not.
     */
    public int getTotalAVPacketsSizeForStream(int streamId) {
        return getSingleAggregate("SELECT SUM(Size) FROM AVPackets WHERE Stream_Id = " + streamId, packetReadLock);
    }

    public int getTotalAVPacketsCountForStream(int streamId) {
        return getSingleAggregate("SELECT COUNT(Size) FROM AVPackets WHERE Stream_Id = " + streamId, packetReadLock);
    }

    /**
     * Counts all packet rows with a non-null Size.
     */
    public int getTotalAVPacketsSize() {
        return getSingleAggregate("SELECT COUNT(Size) FROM AVPackets", packetReadLock);
    }

    public boolean isOpened() {
        return db != null;
    }

    /**
     * Skipped silently when db is null or internal memory is low. A sent packet uses REPLACE,
     * overwriting any existing row with Sent = 1; an unsent one uses IGNORE, so an already
     * recorded packet, possibly marked sent, is not reset.
     */
    public void addAVPacket(AVPacket avPacket, boolean sent) {
        if (db != null && MemoryUtils.isEnoughInternalMemory()) {
            try {
                packetWriteLock.lock();
                QLog.v(TAG, (sent ? "sent" : "adding")+" AV packet #" + avPacket.refId + " of stream " + avPacket.streamId);
                db.execSQL("INSERT OR " + (sent ? "REPLACE" : "IGNORE") + " INTO AVPackets (Stream_Id, Ref_Id, Offset, Size, Contains_AV, Last, Sent, Timestamp_offset) VALUES ("
                    + avPacket.streamId + "," + avPacket.refId + "," + avPacket.offset
                    + "," + avPacket.size + "," + (avPacket.containsAV ? 1 : 0)
                    + "," + (avPacket.last ? 1 : 0) + "," + (sent ? 1 : 0)
                    + "," + avPacket.timestamp_offset + ");");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                packetWriteLock.unlock();
            }
        }
    }

    /**
     * Records the packet as sent, replacing any row for the same stream and Ref_Id.
     */
    public void onAVPacketSent(AVPacket avPacket) {
        addAVPacket(avPacket, true);
    }

    public int getAVPacketsCount(int streamId) {
        return getAVPacketsCountWhere("Stream_Id = ?", String.valueOf(streamId));
    }

    public int getUnsentAVPacketsCount(int streamId) {
        return getAVPacketsCountWhere("Stream_Id = ? AND Sent = ?", String.valueOf(streamId), "0");
    }

    public int getLastAVPacketsCount(int streamId) {
        return getAVPacketsCountWhere("Stream_Id = ? AND Last = ?", String.valueOf(streamId), "1");
    }

    /**
     * Counts packet rows matching a clause whose placeholders are bound from args. No row throws
     * SQLException, which the catch logs, so 0 is returned for that case as well as for low memory
     * and closed db.
     */
    private int getAVPacketsCountWhere(String whereClause, String... args) {
        int count = 0;
        if (db != null && MemoryUtils.isEnoughInternalMemory()) {
            Cursor cursor = null;
            try {
                packetReadLock.lock();
                cursor = db.rawQuery("SELECT COUNT(*) FROM AVPackets WHERE " + whereClause, args);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                } else {
                    throw new SQLException("Packet count failed");
                }
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                packetReadLock.unlock();
            }
        }
        return count;
    }

    /**
     * All Ref_Ids of a stream in query order; null when there are none, memory is low, or on
     * error.
     */
    public int[] getAVPacketsRefIds(int streamId) {
        int[] refIds = null;
        if (db != null && MemoryUtils.isEnoughInternalMemory()) {
            Cursor cursor = null;
            try {
                packetReadLock.lock();
                cursor = db.rawQuery("SELECT Ref_Id FROM AVPackets WHERE Stream_Id = " + streamId, null);
                int count = cursor.getCount();
                if (count != 0) {
                    if (cursor.moveToFirst()) {
                        refIds = new int[count];
                        int index = 0;
                        int refIdIndex = cursor.getColumnIndex("Ref_Id");
                        do {
                            refIds[index++] = cursor.getInt(refIdIndex);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (RuntimeException e) {
                refIds = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                packetReadLock.unlock();
            }
        }
        return refIds;
    }
    
    /**
     * Removes one packet row; skipped when memory is low.
     */
    public void deleteStreamAVPacket(int streamId, int refId) {
        if (db != null && MemoryUtils.isEnoughInternalMemory()) {
            try {
                packetWriteLock.lock();
                db.execSQL("DELETE FROM AVPackets WHERE Stream_Id = " + streamId + " AND Ref_Id = " + refId + ";");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                packetWriteLock.unlock();
            }
        }
    }

    /**
     * Contact_Id is left NULL; the row is found later by Lookup_Key.
     */
    public void addShortcut(int shortcutType, String lookupKey) {
        if (db != null && MemoryUtils.isEnoughInternalMemory()) {
            try {
                shortcutLock.lock();
                db.execSQL("INSERT INTO Shortcuts (Shortcut_Type, Lookup_Key) VALUES (" + shortcutType + ",?);", new Object[] { lookupKey });
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                shortcutLock.unlock();
            }
        }
    }

    /**
     * Changes the type of every shortcut with that lookup key. Failures are swallowed without a
     * log.
     */
    public void setShortcutType(String lookupKey, int type) {
        if (lookupKey != null && db != null) {
            try {
                shortcutLock.lock();
                db.execSQL("UPDATE Shortcuts SET Shortcut_Type = " + type + " WHERE Lookup_key = ?;", new Object[] { lookupKey });
            } catch (RuntimeException e) {
            } finally {
                shortcutLock.unlock();
            }
        }
    }

    public void deleteShortcut(int shortcutId) {
        if (db != null) {
            try {
                shortcutLock.lock();
                db.execSQL("DELETE FROM Shortcuts WHERE Shortcut_Id=" + shortcutId + ";");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                shortcutLock.unlock();
            }
        }
    }

    /**
     * Returns every shortcut, or null when there are none or on error.
     */
    public Shortcut[] getShortcuts() {
        Shortcut shortcuts[] = null;
        if (db != null) {
            shortcutLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM Shortcuts", null);
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    shortcuts = new Shortcut[count];
                    int index = 0;
                    int shortcutIdIndex = cursor.getColumnIndex("Shortcut_Id");
                    int shortcutTypeIndex = cursor.getColumnIndex("Shortcut_Type");
                    int lookupKeyIndex = cursor.getColumnIndex("Lookup_Key");
                    do {
                        Shortcut shortcut = shortcuts[index++] = new Shortcut();
                        shortcut.shortcutId = cursor.getInt(shortcutIdIndex);
                        shortcut.shortcutType = cursor.getInt(shortcutTypeIndex);
                        shortcut.lookupKey = cursor.getString(lookupKeyIndex);
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                shortcuts = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                shortcutLock.unlock();
            }
        }
        return shortcuts;
    }

    /**
     * First shortcut matching the lookup key, or null when none matches or on error.
     */
    public Shortcut getShortcut(String lookupKey) {
        Shortcut shortcut = null;
        if (db != null) {
            shortcutLock.lock();
            Cursor cursor = null;
            try {
                if (db == null) {
                    return null;
                } else {
                    cursor = db.rawQuery("SELECT * FROM Shortcuts WHERE Lookup_Key=?", new String[] { lookupKey });
                }
                if (cursor.getCount() == 0) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    shortcut = new Shortcut();
                    int shortcutIdIndex = cursor.getColumnIndex("Shortcut_Id");
                    int shortcutTypeIndex = cursor.getColumnIndex("Shortcut_Type");
                    int lookupKeyIndex = cursor.getColumnIndex("Lookup_Key");
                    shortcut.shortcutId = cursor.getInt(shortcutIdIndex);
                    shortcut.shortcutType = cursor.getInt(shortcutTypeIndex);
                    shortcut.lookupKey = cursor.getString(lookupKeyIndex);
                }
            } catch (RuntimeException e) {
                shortcut = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                shortcutLock.unlock();
            }
        }
        return shortcut;
    }

    /**
     * Returns the smallest Time_UTC in the inbox, the oldest message time; -1 only when db is
     * null.
     */
    public long getLastMessageDate() {
        long lastMessageDate = -1;
        if (db != null) {
            inboxLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT min(Time_UTC) FROM Inbox", null);
                if (cursor.moveToFirst()) {
                    lastMessageDate = cursor.getLong(0);
                }
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                inboxLock.unlock();
            }
        }
        return lastMessageDate;
    }

    /**
     * Inserts a message and returns the largest Message_Id afterwards. If the insert is ignored or
     * fails, that is the id of the newest existing message, not a new one. Returns 0 when db is
     * null; the MAX query is not caught, so its errors propagate after the lock is released.
     */
    public int addIncomingMessage(String streamUuid, String streamUrl, String sender, String title, int isUnread, long date, String location) {
        int lastId = 0;
        if (db != null) {
            inboxLock.lock();
            try {
                try {
                	db.execSQL("INSERT OR IGNORE INTO Inbox (Stream_Uuid, sharing_link, Sender, Title, Time_UTC, Unread, LastUpdateTime_UTC, Location, Deleted ) \tVALUES (?,?,?,?," + date + "," + isUnread + ", 0,?,0);",
                	        new Object[] { streamUuid, streamUrl, sender, title, location });
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                }
                final Cursor cursor = db.rawQuery("SELECT MAX(Message_Id) FROM Inbox", null);
                try {
                	if (cursor.moveToFirst()) {
                        lastId = cursor.getInt(0);
                	}
                } finally {
                    closeCursor(cursor);
                }
            } finally {
                inboxLock.unlock();
            }
        }
        return lastId;
    }

    /**
     * Deleted <> 1 is NULL for rows whose Deleted is NULL, so such rows are not counted; rows from
     * addIncomingMessage always have 0.
     */
    public int getUnreadMessagesCount() {
        return getSingleAggregate("SELECT COUNT(*) FROM Inbox where Unread = 1 AND Deleted <> 1", inboxLock);
    }

    /**
     * Newest first, excluding soft-deleted rows; never returns null, so a closed db or failure
     * gives an empty array.
     */
    public Message[] getInboxMessages(int count) {
        Message messages[] = null;
        if (db != null) {
            inboxLock.lock();
            Cursor cursor = null;
            try {
            	if (db == null) {
            		return new Message[0];
            	}
                messages = new Message[0];
                String query = "SELECT * FROM Inbox WHERE Deleted <> 1 ORDER BY Time_UTC DESC";
                // A count of zero or less means no LIMIT, returning every message.
                if (count > 0) {
                    query += " LIMIT " + count;
                }
                cursor = db.rawQuery(query, null);
                count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    messages = new Message[count];
                    int index = 0;
                    int messageIdIndex = cursor.getColumnIndex("Message_Id");
                    int streamUuidIndex = cursor.getColumnIndex("Stream_Uuid");
                    int sharingLinkIndex = cursor.getColumnIndex("sharing_link");
                    int senderIndex = cursor.getColumnIndex("Sender");
                    int titleIndex = cursor.getColumnIndex("Title");
                    int timestampIndex = cursor.getColumnIndex("Time_UTC");
                    int unreadIndex = cursor.getColumnIndex("Unread");
                    int vodUrlIndex = cursor.getColumnIndex("Vod_url");
                    int lastUpdateTimeIndex = cursor.getColumnIndex("LastUpdateTime_UTC");
                    int locationIndex = cursor.getColumnIndex("Location");
                    do {
                        Message message = messages[index++] = new Message();
                        message.messageId = cursor.getInt(messageIdIndex);
                        if (!cursor.isNull(streamUuidIndex)) {
                            message.streamUuid = cursor.getString(streamUuidIndex);
                        }
                        if (!cursor.isNull(senderIndex)) {
                            message.sender = cursor.getString(senderIndex);
                        }
                        if (!cursor.isNull(titleIndex)) {
                            message.title = cursor.getString(titleIndex);
                        }
                        if (!cursor.isNull(timestampIndex)) {
                            message.date = cursor.getLong(timestampIndex);
                        }
                        message.isUnread = cursor.getInt(unreadIndex);
                        if (!cursor.isNull(vodUrlIndex)) {
                            message.vodUrl = cursor.getString(vodUrlIndex);
                        }
                        if (!cursor.isNull(lastUpdateTimeIndex)) {
                            message.lastUpdateTime = cursor.getLong(lastUpdateTimeIndex);
                        }
                        if (!cursor.isNull(locationIndex)) {
                            message.location = cursor.getString(locationIndex);
                        }
                        if (!cursor.isNull(sharingLinkIndex)) {
                            message.sharingLink = cursor.getString(sharingLinkIndex);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                messages = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                inboxLock.unlock();
            }
        }
        if (messages == null) {
            messages = new Message[0];
        }
        return messages;
    }

    /**
     * Sent messages newest first, each joined to its stream for file and uuid.
     */
    public Message[] getOutboxMessages() {
        Message messages[] = null;
        if (db != null) {
            streamReadLock.lock();
            Cursor cursor = null;
            try {
                // The inner join drops outbox rows whose stream row no longer exists.
                cursor = db.rawQuery("SELECT Streams.Stream_Id, Streams.Stream_Uuid, Streams.Stream_File, Outbox.Title, Outbox.Recipient, Outbox.Message_Id, Outbox.Time_UTC FROM Outbox INNER JOIN Streams ON Streams.Stream_Id = Outbox.Stream_Id ORDER BY Outbox.Time_UTC DESC", null);
                int count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    messages = new Message[count];
                    int messageIdIndex = cursor.getColumnIndex("Message_Id");
                    int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                    int streamUuidIndex = cursor.getColumnIndex("Stream_Uuid");
                    int streamFileIndex = cursor.getColumnIndex("Stream_File");
                    int recipientIndex = cursor.getColumnIndex("Recipient");
                    int titleIndex = cursor.getColumnIndex("Title");
                    int timestampIndex = cursor.getColumnIndex("Time_UTC");
                    int index = 0;
                    do {
                        Message message = messages[index++] = new Message();
                        message.messageId = cursor.getInt(messageIdIndex);
                        if (!cursor.isNull(streamIdIndex)) {
                            message.streamId = cursor.getInt(streamIdIndex);
                        }
                        if (!cursor.isNull(streamFileIndex)) {
                            message.streamFile = cursor.getString(streamFileIndex);
                        }
                        if (!cursor.isNull(streamUuidIndex)) {
                            message.streamUuid = cursor.getString(streamUuidIndex);
                        }
                        if (!cursor.isNull(recipientIndex)) {
                            message.recipientName = cursor.getString(recipientIndex);
                        }
                        if (!cursor.isNull(titleIndex)) {
                            message.title = cursor.getString(titleIndex);
                        }
                        if (!cursor.isNull(timestampIndex)) {
                            message.date = cursor.getLong(timestampIndex);
                        }
                    } while (cursor.moveToNext());
                }
                return messages;
            } catch (RuntimeException e) {
                messages = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                streamReadLock.unlock();
            }
        }
        if (messages == null) {
            messages = new Message[0];
        }
        return messages;
    }

    /**
     * Clears Unread on every inbox row with that stream uuid.
     */
    public void markAsRead(String streamUuid) {
        if (db != null) {
            try {
                inboxLock.lock();
                db.execSQL("UPDATE Inbox SET Unread = 0 WHERE Stream_Uuid = ?;", new Object[] { streamUuid });
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                inboxLock.unlock();
            }
        }
    }

    /**
     * Builds a message for a stream that has a server uuid. The title defaults to the untitled
     * string and is replaced by the stream's 'title' property when one is set. Returns null when
     * the stream is missing, its uuid is NULL, db is closed, or on error.
     */
    public Message composeMessage(int streamId, String sender) {
        Message message = null;
        if (db != null) {
            Cursor cursor = null;
            streamReadLock.lock();
            try {
                message = new Message();
                message.sender = sender;
                message.title = QikApp.context().getString(R.string.untitled);
                cursor = db.rawQuery("SELECT Stream_Uuid FROM Streams WHERE Stream_Id =" + streamId, null);
                if (cursor.getCount() == 0) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    int streamUuidIndex = cursor.getColumnIndex("Stream_Uuid");
                    if (!cursor.isNull(streamUuidIndex)) {
                        message.streamUuid = cursor.getString(streamUuidIndex);
                        if (message.streamUuid != null) {
                            // The first cursor is closed before the variable is reused, since the
                            // finally block only closes whichever cursor is held last.
                            closeCursor(cursor);
                            cursor = db.rawQuery("SELECT * FROM Properties WHERE Stream_Id = " + streamId + " AND Property_Name = 'title'", null);
                            cursor.moveToFirst();
                            if (cursor.getCount() > 0) {
                                int propertyValueIndex = cursor.getColumnIndex("Property_Value");
                                if (!cursor.isNull(propertyValueIndex)) {
                                    message.title = cursor.getString(propertyValueIndex);
                                }
                            }
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (RuntimeException e) {
                message = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                streamReadLock.unlock();
            }
        }
        return message;
    }

    /**
     * Adds an outbox row and returns the largest Message_Id. An insert failure is logged and the
     * current maximum is still returned; -1 when db is null or no row exists.
     */
    public int addMessageToOutbox(int streamId, String streamUuid, String title, String recipientName) {
        if (db != null) {
            int msgId = -1;
            streamWriteLock.lock();
            try {
                try {
                    // streamId goes in as a quoted literal, which the INTEGER column's affinity
                    // turns back into a number. Time_UTC is epoch milliseconds, the value
                    // deleteMessageFromOutbox must match exactly.
                    db.execSQL("INSERT INTO Outbox (Stream_Id, Stream_Uuid, Recipient, Title, Time_UTC) VALUES ( '" + streamId + "',?,?,?," + System.currentTimeMillis() + ");",
                            new Object[] { streamUuid, recipientName, title });
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                }
                Cursor cursor = db.rawQuery("SELECT MAX(Message_Id) FROM Outbox", null);
                try {
                	if (cursor.moveToFirst()) {
                        msgId = cursor.getInt(0);
                	}
                } finally {
                    closeCursor(cursor);
                }
            } finally {
                streamWriteLock.unlock();
            }
            return msgId;
        }
        return -1;
    }

    /**
     * Soft delete: rows stay but are hidden from getInboxMessages and the unread count.
     */
    public void deleteMessageFromInbox(String streamUuid) {
        if (db != null) {
            try {
                inboxLock.lock();
                db.execSQL("UPDATE Inbox SET Deleted = 1 WHERE Stream_Uuid = ?;", new Object[] { streamUuid });
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                inboxLock.unlock();
            }
        }
    }

    /**
     * Removes only rows whose stream, recipient and exact millisecond time match, as stored by
     * addMessageToOutbox.
     */
    public void deleteMessageFromOutbox(int streamId, String recipientName, long date) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL("DELETE FROM Outbox WHERE Stream_Id = '" + streamId + "' AND Recipient = ? AND Time_UTC = '" + date + "';", new Object[] { recipientName });
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
        }
    }

    /**
     * Gives the stream the next free short id, one past the current maximum; getNextShortId runs
     * while streamWriteLock is held, so no other stream insert can take the same value.
     */
    public void regenerateShortId(int streamId) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL("UPDATE Streams SET Short_Id = " + getNextShortId() + " WHERE Stream_ID = " + streamId + ";");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
        }
    }

    /**
     * Returns MAX(Short_Id) + 1. The caller must hold streamWriteLock, since this reads without
     * locking; 1 is kept when the query throws.
     */
    private int getNextShortId() {
        int shortId = 1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT MAX(Short_Id) + 1 FROM Streams", null);
            if (cursor.moveToFirst()) {
                shortId = cursor.getInt(0);
            } else {
                shortId = 1;
            }
        } catch (RuntimeException e ) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            closeCursor(cursor);
        }
        return shortId;
    }

    /**
     * Registers an existing file as an upload stream and returns its row id. Unlike most methods
     * there is no db check and no catch: errors propagate, with the lock still released.
     */
    public int insertStream(final String filepath) {
        try{
            streamWriteLock.lock();
            if (insertStreamStmt == null)
                insertStreamStmt = db.compileStatement(
                    "INSERT INTO Streams(Short_Id, Stream_File, Protocol, Live, Start_Time, Start_Time_UTC, Restore_Cycles, Width, Height, Angle, video_codec, audio_codec, chunk_size)" +
                    "VALUES (?, ?, ?, 0, ?, ?, 0, 0, 0, 0, 0, 0, 32768)"
                );

            final File file = new File(filepath);
            final long lastModified = file.lastModified();
            final int nextShortId = getNextShortId();
            insertStreamStmt.bindLong(1, nextShortId);
            insertStreamStmt.bindString(2, filepath);
            insertStreamStmt.bindLong(3, Stream.PROTOCOL_UPLOAD);
            // File.lastModified returns 0 for a missing file, so the current time is used instead.
            insertStreamStmt.bindLong(4, lastModified <= 0 ? System.currentTimeMillis() : lastModified);
            insertStreamStmt.bindLong(5, (int)(System.currentTimeMillis() / 1000));
            // The rowid returned is the Stream_Id, because that column is an INTEGER PRIMARY KEY
            // alias of rowid.
            final int streamId = (int)insertStreamStmt.executeInsert();
            // Clearing bindings leaves the cached statement ready for the next call.
            insertStreamStmt.clearBindings();
            return streamId;
        } finally {
            streamWriteLock.unlock();
        }
    }

    /**
     * Like onCaptureStart for an upload: not live, zero size and codecs, no aux data. Returns the
     * new Stream_Id, 1 when the id query yields no row, or -1.
     */
    public int onUploadStart(int shortId, String streamFile, int protocol) {
        if (db != null) {
            Cursor cursor = null;
            streamWriteLock.lock();
            try {
                QLog.d(TAG, "DB = " + db);
                db.execSQL("INSERT INTO Streams (Short_Id, Stream_File, Protocol, Live, Start_Time, Start_Time_UTC, Restore_Cycles, Width, Height, Angle, video_codec, audio_codec, chunk_size) VALUES ("
                    + shortId + ",?," + protocol + ",0," + System.currentTimeMillis() + "," + (int)(System.currentTimeMillis() / 1000) + ",0,0,0,0, 0, 0, 32768);",
                    new Object[] { streamFile });
                cursor = db.rawQuery("SELECT MAX(Stream_Id) FROM Streams", null);
                dbMonitor.pushUpdate(DBMonitor.STREAMS_UPDATED);
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
                return 1;
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
            	if (cursor != null) {
            		cursor.close();
            	}
                streamWriteLock.unlock();
            }
        }
        return -1;
    }

    /**
     * Returns a pair of streamId and a progress value from 0 to 100 built from sent and unsent
     * packet counts. Each count takes the read lock on its own, so a write between them can shift
     * the total.
     */
    public CollectionUtils.Pair<Integer, Integer> getStreamUploadingStatus(int streamId) {
        final int sent = getSingleAggregate("SELECT COUNT(*) FROM AVPackets WHERE Stream_Id = " + streamId + " AND Sent=1", packetReadLock);
        final int notSent = getSingleAggregate("SELECT COUNT(*) FROM AVPackets WHERE Stream_Id = " + streamId + " AND Sent=0", packetReadLock);
        final int total = sent + notSent;
        final int uploading;
        if (total > 0) {
            double ratio = ((double)sent) * 1.0 / total;
            // Adds a length bonus to the sent share. With 50 sent of 100: ratio 0.5, ln 100 =
            // 4.605, divided by 20.794 gives 0.2215, half of that is 0.1107, so ratio becomes
            // 0.6107.
            ratio += (1.0 - ratio) * Math.log(total) / LOG_2POW30;
            // Squaring slows the early climb: 0.6107 × 99.9 × 0.6107 = 37.26, truncated to 37.
            // With all 100 sent, ratio is 1 and the result is 99.
            uploading = (int)(ratio * (99.9 * ratio));
        } else {
            final Stream stream = getStream(streamId);
            // With no packet rows at all, a stream that already has a server uuid counts as fully
            // uploaded (100), otherwise 0.
            uploading = sent == 0 && stream != null && stream.streamUuid != null ? 100 : 0;
        }
        // One is added once any packet is sent, so the 50-of-100 case reports 38 and a fully sent
        // stream reaches 100.
        return new CollectionUtils.Pair<Integer, Integer>(streamId, (sent > 0 ? 1 : 0) + uploading);
    }

    /**
     * Finds the stream row for a file path, inserting one when absent, and returns its metadata
     * with title, privacy and upload state. It holds the stream write lock throughout because it
     * may insert and it reuses the shared streamCursor; there is no db null check.
     */
    public StreamMetadataImpl getOrCreateStream(String filepath, long dateModified) {
        final String SELECT_STREAM_ID_BY_UPLOAD_STRING =
        		"SELECT s.Stream_Id, s.Stream_Uuid, s.Start_Time, t.Title, p.Privacy" +
        		", s.Upload_Requested, s.Upload_Started, s.Upload_Finished" +
        		" FROM Streams s" +
        		" LEFT OUTER JOIN Titles t ON s.Stream_Id = t.Stream_Id " +
        		"LEFT OUTER JOIN Privacies p ON s.Stream_Id = p.Stream_Id WHERE s.Stream_File = ?";

        streamWriteLock.lock();
        try {
            final String[] selectBindStreamFile = new String[] { filepath };
            // The cached cursor is created once and then re-run with the new path; closeCursors
            // resets it.
            if (streamCursor == null) {
                streamCursor = (SQLiteCursor)db.rawQuery(SELECT_STREAM_ID_BY_UPLOAD_STRING, selectBindStreamFile);
            } else {
                streamCursor.setSelectionArguments(selectBindStreamFile);
                streamCursor.requery();
            }
            final long fileSize = new File(filepath).length();

            final int streamId;
            final String uuid;
            final long startTime;
            final String title;
            final String privacy;
            UploadState currentState = UploadState.LOCAL;
            if (streamCursor.moveToFirst()) {
                final int colStreamId = streamCursor.getColumnIndexOrThrow("Stream_Id");
                final int colStreamUuid = streamCursor.getColumnIndexOrThrow("Stream_Uuid");
                final int colTime = streamCursor.getColumnIndexOrThrow("Start_Time");
                final int colTitle = streamCursor.getColumnIndexOrThrow("Title");
                final int colPrivacy = streamCursor.getColumnIndexOrThrow("Privacy");
                final int colUploadRequested = streamCursor.getColumnIndexOrThrow("Upload_Requested");
                final int colUploadStarted = streamCursor.getColumnIndexOrThrow("Upload_Started");
                final int colUploadFinished = streamCursor.getColumnIndexOrThrow("Upload_Finished");

                streamId = streamCursor.getInt(colStreamId);
                uuid = streamCursor.isNull(colStreamUuid) ? null : streamCursor.getString(colStreamUuid);
                startTime = streamCursor.isNull(colTime) ? -1 : streamCursor.getLong(colTime);
                title = streamCursor.isNull(colTitle) ? null : streamCursor.getString(colTitle);
                privacy = streamCursor.isNull(colPrivacy) ? null : streamCursor.getString(colPrivacy);
                final int uploadFinished = streamCursor.getInt(colUploadFinished);
                final int uploadStarted = streamCursor.getInt(colUploadStarted);
                final int uploadRequested = streamCursor.getInt(colUploadRequested);
                // Flags are checked from furthest to earliest, so a finished stream reports
                // UPLOADED whatever the other two say.
                currentState = uploadFinished != 0 ? UploadState.UPLOADED : (uploadStarted != 0 ? UploadState.UPLOAD_STARTED : (uploadRequested != 0 ? UploadState.UPLOAD_REQUESTED : UploadState.LOCAL));
            } else {
                // insertStream takes streamWriteLock again; this works because the write lock is
                // reentrant for the holding thread.
                streamId = insertStream(filepath);
                uuid = null;
                // Start time comes from the file here, and is 0 for a missing file, while the
                // stored row falls back to the current time in that case.
                startTime = new File(filepath).lastModified();
                title = null;
                privacy = null;
            }
            // Deactivating releases the cursor's data but keeps it for requery on the next call.
            streamCursor.deactivate();

            return new StreamMetadataImpl(streamId, uuid, title, filepath, startTime, fileSize, dateModified, currentState, privacy);
        } finally {
            streamWriteLock.unlock();
        }
    }

    /**
     * Path of the stream with that server uuid, or null when none matches or on error.
     */
    public String getStreamFile(String uuid) {
        String filename = null;
        if (db != null) {
            streamReadLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("Select Stream_File FROM Streams WHERE Stream_Uuid = ?", new String[] { uuid });
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                streamReadLock.unlock();
            }
        }
        return filename;
    }

    /**
     * The title property of a stream; an empty string when there is none, db is closed, or on
     * error.
     */
    public String getTitle(int streamId) {
        String title = "";
        if (db != null) {
            Cursor cursor = null;
            streamReadLock.lock();
            try {
                if(db != null) {
                    cursor = db.rawQuery("Select Property_Value FROM Properties WHERE Stream_Id = " + streamId + " AND Property_Name = 'title'", null);
                    if (cursor.moveToFirst()) {
                        title = cursor.getString(0);
                    }
                }
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                streamReadLock.unlock();
            }
        }
        return title;
    }

    /**
     * Distinct titles over all streams; an empty array, never null, when there are none or on
     * error.
     */
    public String[] getTitles() {
        String[] titles = CollectionUtils.EMPTY_STRING_ARRAY;
        if (db != null) {
            Cursor cursor = null;
            streamReadLock.lock();
            try {
                if(db == null) {
                    return titles;
                } else {
                    cursor = db.rawQuery("Select DISTINCT Property_Value FROM Properties WHERE Property_Name = 'title'", null);
                    int count = cursor.getCount();
                    if (count == 0) {
                        return CollectionUtils.EMPTY_STRING_ARRAY;
                    }
                    if (cursor.moveToFirst()) {
                        titles = new String[count];
                        int index = 0;
                        do {
                            titles[index++] = cursor.getString(0);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (RuntimeException e) {
                titles = CollectionUtils.EMPTY_STRING_ARRAY;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                streamReadLock.unlock();
            }
        }
        return titles;
    }

    /**
     * Private unless the stream's privacy property is exactly "all"; a missing property or any
     * error leaves the default true.
     */
    public boolean isPrivate(int streamId) {
        boolean isPrivate = true;
        Cursor cursor = null;
        if (db != null) {
            streamReadLock.lock();
            try {
                cursor = db.rawQuery("Select Property_Value FROM Properties WHERE Stream_Id = " + streamId + " AND Property_Name = 'privacy'", null);
                if (cursor.moveToFirst()) {
                    isPrivate = !cursor.getString(0).equals("all");
                }
            } catch (RuntimeException e) {
                QLog.d("DB", "isPrivate() has thrown an exception", e);
            } finally {
                closeCursor(cursor);
                streamReadLock.unlock();
            }
        }
        return isPrivate;
    }

    /**
     * Deletes only the Streams row for the file; packets, properties and other rows of that stream
     * are left. The log carries a stack trace without throwing.
     */
    public void deleteStreamByFilename(String filename) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL("DELETE FROM Streams WHERE Stream_File = ?", new Object[] { filename });
                QLog.d(TAG, "Stream " + filename + " deleted", new Exception("stacktrace"));
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
        }
    }

    /**
     * Total bytes of the stream's packets via SUM of Size; 0 when it has none.
     */
    public int getStreamSize(int streamId) {
        return getSingleAggregate("SELECT SUM(Size) FROM AVPackets WHERE Stream_Id = " + streamId, packetReadLock);
    }

    /**
     * Reads Upload_Started of one stream; a missing stream gives 0, so false.
     */
    public boolean isStreamStarted(int streamId) {
        return getSingleAggregate("SELECT Upload_Started FROM Streams WHERE Stream_Id = " + streamId, streamReadLock) != 0;
    }

    /**
     * True when the stream row exists with Live = 1.
     */
    public boolean isStreamLive(int streamId) {
        boolean isStreamLive = false;
        if (db != null) {
            Cursor cursor = null;
            try {
                streamReadLock.lock();
                cursor = db.rawQuery("SELECT * FROM Streams WHERE Stream_Id = " + streamId + " AND Live = 1", null);
                isStreamLive = cursor.getCount() > 0;
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
                streamReadLock.unlock();
            }
        }
        return isStreamLive;
    }

    /**
     * Loads one stream by id with its id bound as a parameter. When internal memory is low it
     * shows the user a message and returns null without touching the db. Codec columns are not
     * read here, unlike getStreamsToUpload.
     */
    public Stream getStream(int streamId) {
        if (!MemoryUtils.isEnoughInternalMemory()) {
            QikUtil.showNoInternalMemoryMessage();
            return null;
        }
        Stream stream = null;
        if (db != null) {
            try {
                streamReadLock.lock();
                Cursor cursor = db.query("Streams", null, "Stream_Id = ?", new String[] { String.valueOf(streamId) }, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        stream = new Stream();
                        int streamIdIndex = cursor.getColumnIndex("Stream_Id");
                        int shortIdIndex = cursor.getColumnIndex("Short_Id");
                        int streamUuidIndex = cursor.getColumnIndex("Stream_Uuid");
                        int streamFileIndex = cursor.getColumnIndex("Stream_File");
                        int liveIndex = cursor.getColumnIndex("Live");
                        int protocolIndex = cursor.getColumnIndex("Protocol");
                        int startTimeIndex = cursor.getColumnIndex("Start_Time");
                        int startTimeUTCIndex = cursor.getColumnIndex("Start_Time_UTC");
                        int restoreCyclesIndex = cursor.getColumnIndex("Restore_Cycles");
                        int widthIndex = cursor.getColumnIndex("Width");
                        int heightIndex = cursor.getColumnIndex("Height");
                        int angleIndex = cursor.getColumnIndex("Angle");
                        // As in getStreamsToUpload, the crossed index names and decode targets
                        // cancel out: Audio_Aux fills stream.audioAux and Video_Aux fills
                        // stream.videoAux.
                        int videoAuxIndex = cursor.getColumnIndex("Audio_Aux");
                        int audioAuxIndex = cursor.getColumnIndex("Video_Aux");
                        int audioChannelsIndex = cursor.getColumnIndex("Audio_Channels");
                        int audioSampleRateIndex = cursor.getColumnIndex("Audio_Sample_Rate");

                        stream.streamId = cursor.getInt(streamIdIndex);
                        stream.shortId = cursor.getInt(shortIdIndex);
                        if (!cursor.isNull(streamUuidIndex)) {
                            stream.streamUuid = cursor.getString(streamUuidIndex);
                        }
                        stream.streamFile = cursor.getString(streamFileIndex);
                        if (!cursor.isNull(startTimeIndex)) {
                            stream.startTime = cursor.getLong(startTimeIndex);
                        }
                        if (!cursor.isNull(startTimeUTCIndex)) {
                            stream.startTimeUTC = cursor.getInt(startTimeUTCIndex);
                        }
                        stream.live = cursor.getInt(liveIndex) > 0;
                        stream.protocol = cursor.getInt(protocolIndex);
                        stream.restoreCycles = cursor.getInt(restoreCyclesIndex);
                        stream.width = cursor.getInt(widthIndex);
                        stream.height = cursor.getInt(heightIndex);
                        stream.angle = cursor.getInt(angleIndex);
                        String videoAux = cursor.getString(videoAuxIndex);
                        String audioAux = cursor.getString(audioAuxIndex);
                        if(QikUtil.support22()) {
                            if (videoAux != null) {
                                stream.audioAux =  Base64.decode(videoAux, Base64.DEFAULT);
                            }
                            if (audioAux != null) {
                                stream.videoAux =  Base64.decode(audioAux, Base64.DEFAULT);
                            }
                        }

                        // NULL channel and sample-rate columns leave the fields at their defaults.
                        if (false == cursor.isNull(audioChannelsIndex))
                        {
                            stream.audioChannels = cursor.getInt(audioChannelsIndex);
                        }
                        if (false == cursor.isNull(audioSampleRateIndex))
                        {
                            stream.audioSampleRate = cursor.getInt(audioSampleRateIndex);
                        }
                    }
                } finally {
                    closeCursor(cursor);
                }
            } catch (RuntimeException e) {
                stream = null;
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamReadLock.unlock();
            }
        }
        return stream;
    }

    /**
     * Sets the playback url on every inbox row for that stream uuid.
     */
    public void updateVodUrlForInbox(String streamUuid, String vodUrl) {
        if (db != null) {
            try {
                inboxLock.lock();
                db.execSQL("UPDATE Inbox SET Vod_url = ? WHERE Stream_Uuid = ?;", new Object[] { vodUrl, streamUuid });
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                inboxLock.unlock();
            }
        }
    }

    /**
     * Newest Time_UTC in the inbox. Errors are not caught here, so they propagate after the cursor
     * is closed and the lock released.
     */
    public long getLastInboxUpdate() {
        long date = 0;
        if (db != null) {
            inboxLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT MAX(Time_UTC) FROM Inbox", null);
                if (cursor.moveToFirst()) {
                    date = cursor.getLong(0);
                }
            } finally {
                closeCursor(cursor);
                inboxLock.unlock();
            }
        }
        return date;
    }

    /**
     * Stores a last-update time on every inbox row for that stream uuid.
     */
    public void setMessageUpdateTime(String streamUuid, long time) {
        if (db != null) {
            try {
                inboxLock.lock();
                db.execSQL("UPDATE Inbox SET LastUpdateTime_UTC = " + time + " WHERE Stream_Uuid = ?;", new Object[] { streamUuid });
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                inboxLock.unlock();
            }
        }
    }

    /**
     * Signals SHARINGS_UPDATED; setStreamRequested, setStreamAvailable and setStreamUploaded call
     * it after changing upload flags.
     */
    public void pushSharingUpdate() {
        dbMonitor.pushUpdate(DBMonitor.SHARINGS_UPDATED);
    }

    /**
     * Null-tolerant close, so finally blocks can call it even when the query threw before a cursor
     * existed.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Releases the cached cursors. streamCursor is closed without the stream lock, while
     * uploadingCursor is handled under the packet write lock; getOrCreateStream rebuilds its
     * cursor on its next call.
     */
    public void closeCursors() {
    	closeCursor(streamCursor);
    	streamCursor = null;
    	packetWriteLock.lock();
    	try {
            closeCursor(uploadingCursor);
            uploadingCursor = null;
    	} finally {
    		packetWriteLock.unlock();
    	}
    }
}
