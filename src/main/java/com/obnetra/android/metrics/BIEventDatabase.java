/*
 * SQLite helper for the on-device metrics store. It creates a database named "BI" at schema
 * version 2, with a call-details table and a codec table whose column names come from the nested
 * CdrColumns and CodecColumns constants. Construction takes a process-wide lock that close()
 * releases, so only one thread at a time can hold an open helper and other threads constructing
 * one wait. SQLiteOpenHelper calls onCreate on a fresh install to build both tables at the current
 * shape, or onUpgrade for a version 1 file to reach the same columns. Each construction needs
 * exactly one matching close() on the same thread.
 */
package com.obnetra.android.metrics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnetra.android.metrics.util.BiLogger;
import com.obnetra.android.utilities.logging.QLogger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BIEventDatabase extends SQLiteOpenHelper {
    
    private static final QLogger log = new BiLogger(BIEventDatabase.class.getSimpleName());

    /**
     * Public table names, used both in the SQL built here and in CdrColumns.MAX_ID_CLAUSE.
     */
    public static final String CDR_TABLE = "CallDetailsRecord";
    public static final String CODEC_TABLE = "CodecRecord";

    /**
     * Passed to SQLiteOpenHelper as the schema version. Raising it makes the framework call
     * onUpgrade on existing databases with their stored version as oldVersion, so any change to
     * createSchema needs a matching upgrade step.
     */
    private static final int LATEST_VERSION_CODE = 2;
    /**
     * Static, so one lock is shared by every instance in the process; fair, so waiting threads get
     * it in arrival order. Being reentrant, the same thread may construct several helpers, each
     * adding one to the hold count that one close() removes.
     */
    private static final Lock dbLock = new ReentrantLock(true); 
    
    public BIEventDatabase(Context context) {

        // The lock is taken only after super(), which just records name and version;
        // SQLiteOpenHelper opens the file later, on the first getReadableDatabase or
        // getWritableDatabase call.
        super(context, "BI", null, LATEST_VERSION_CODE);
        
        log.v("Instantiating the helper, aquiring lock...");
        
        // Held until close() is called
        dbLock.lock();
    }

    /**
     * Releases the lock taken by the constructor. ReentrantLock.unlock throws
     * IllegalMonitorStateException when the calling thread holds none, so close() must run on the
     * constructing thread and once per construction.
     */
    @Override
    public void close() {
        log.v("Closing the helper, releasing the lock");
        try { 
            super.close();
        } finally {
            // In finally so the lock is released even if super.close() throws; otherwise every
            // other thread constructing a helper would block for good.
            dbLock.unlock();
        }
    }

    /**
     * SQLiteOpenHelper calls this only for a database that has no schema version yet, inside its
     * own transaction; an upgraded install never runs it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        log.v("onCreate() executed, creating database scheme...");

        createSchema(db);
    }

    /**
     * Builds the version 2 call-details table, with encoder and decoder included, then the codec
     * table, so a fresh database has the same columns as one brought up by onUpgrade.
     */
    private void createSchema(SQLiteDatabase db) {

        // refId autoincrements, so ids only rise. Six columns are NOT NULL (deviceId, both
        // initiator flags, callFinishReason, platform, clientVersion), and an insert lacking any
        // of them fails. SQLite ignores the length in INT(1); the type name only gives integer
        // affinity.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + CDR_TABLE + " (" + 
                    CdrColumns.refId + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                    CdrColumns.callId + " VARCHAR, " +
                    CdrColumns.webToken + " VARCHAR, " +
                    CdrColumns.deviceId + " VARCHAR NOT NULL, " + 
                    CdrColumns.sessionId + " VARCHAR, " + 
                    CdrColumns.callSetupInitiator + " INT(1) NOT NULL, " + 
                    CdrColumns.callTearDownInitiator + " INT(1) NOT NULL, " + 
                    CdrColumns.callFinishReason + " INTEGER NOT NULL, " +
                    
                    // Endpoint spec goes here
                    CdrColumns.platform + " INTEGER NOT NULL, " + 
                    CdrColumns.clientVersion + " VARCHAR NOT NULL, " + 
                    CdrColumns.deviceName + " VARCHAR, " + 
                    CdrColumns.osName + " VARCHAR, " + 
                    CdrColumns.mcc + " INTEGER, " + 
                    CdrColumns.mnc + " INTEGER, " + 
                    
                    // Link spec goes here
                    CdrColumns.linkType + " VARCHAR, " + 
                    CdrColumns.linkSubType + " VARCHAR, " + 
                    
                    // Call time data
                    CdrColumns.callStartTime + " INTEGER, " +
                    CdrColumns.callEndTime + " INTEGER, " +
                    
                    // Media data 
                    CdrColumns.out_packetCountCnt + " INTEGER, " + 
                    CdrColumns.out_packetRelayedCnt + " INTEGER, " + 
                    CdrColumns.out_packetP2PCnt + " INTEGER, " + 
                    CdrColumns.out_bytesTotalCnt + " INTEGER, " + 
                    CdrColumns.out_aud_codecId + " INTEGER, " + 
                    CdrColumns.out_aud_byteCnt + " INTEGER, " + 
                    CdrColumns.out_aud_frameCnt + " INTEGER, " + 
                    CdrColumns.out_aud_frameSkipCnt + " INTEGER, " + 
                    CdrColumns.out_aud_totalDuration + " INTEGER, " + 
                    CdrColumns.out_aud_muteDuration + " INTEGER, " + 
                    CdrColumns.out_aud_sampleRate + " INTEGER, " +
                    CdrColumns.out_vid_codecId + " INTEGER, " + 
                    CdrColumns.out_vid_byteCnt + " INTEGER, " + 
                    CdrColumns.out_vid_frameCnt + " INTEGER, " + 
                    CdrColumns.out_vid_frameSkipCnt + " INTEGER, " + 
                    CdrColumns.out_vid_totalDuration + " INTEGER, " + 
                    CdrColumns.out_vid_muteDuration + " INTEGER," + 
                    CdrColumns.out_vid_width + " INTEGER, " +
                    CdrColumns.out_vid_height + " INTEGER, " +
                    
                    CdrColumns.in_packetCountCnt + " INTEGER, " + 
                    CdrColumns.in_packetRelayedCnt + " INTEGER, " + 
                    CdrColumns.in_packetP2PCnt + " INTEGER, " + 
                    CdrColumns.in_bytesTotalCnt + " INTEGER, " + 
                    CdrColumns.in_aud_codecId + " INTEGER, " + 
                    CdrColumns.in_aud_byteCnt + " INTEGER, " + 
                    CdrColumns.in_aud_frameCnt + " INTEGER, " + 
                    CdrColumns.in_aud_frameSkipCnt + " INTEGER, " + 
                    CdrColumns.in_aud_totalDuration + " INTEGER, " + 
                    CdrColumns.in_aud_muteDuration + " INTEGER, " + 
                    CdrColumns.in_aud_sampleRate + " INTEGER, " +
                    CdrColumns.in_vid_codecId + " INTEGER, " + 
                    CdrColumns.in_vid_byteCnt + " INTEGER, " + 
                    CdrColumns.in_vid_frameCnt + " INTEGER, " + 
                    CdrColumns.in_vid_frameSkipCnt + " INTEGER, " + 
                    CdrColumns.in_vid_totalDuration + " INTEGER, " + 
                    CdrColumns.in_vid_muteDuration + " INTEGER," + 
                    CdrColumns.in_vid_width + " INTEGER, " +
                    CdrColumns.in_vid_height + " INTEGER, " +
                    CdrColumns.encoder + " VARCHAR, " + 
                    CdrColumns.decoder + " VARCHAR, " + 
                    CdrColumns.db_added_time + " INTEGER, " +
                    CdrColumns.db_sent_time + " INTEGER" +
                ");");
        
        createCodecSchema(db);
    }

    /**
     * Create table for codec records
     */
    private void createCodecSchema(SQLiteDatabase db) {
        // IF NOT EXISTS lets onCreate and onUpgrade share this statement. codec is UNIQUE, so
        // inserting a name already present raises a constraint error unless the insert picks a
        // conflict strategy; sent is 0 when an insert omits it.
        db.execSQL(
        "CREATE TABLE IF NOT EXISTS " + CODEC_TABLE + " (" +
                CodecColumns.refId + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                CodecColumns.codec + " VARCHAR NOT NULL UNIQUE, " +
                CodecColumns.sent + " INT(1) DEFAULT 0" +
            ");");
    }
    
    /**
     * Runs when the stored version is below LATEST_VERSION_CODE. newVersion is not read; each step
     * is gated on oldVersion alone.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Brings a version 1 database to the version 2 shape. For example, oldVersion 1 runs all
        // three statements below, adding the codec table and the two codec columns.
        if (oldVersion < 2) {
            log.v("Upgrading the database from version " + oldVersion + " to " + LATEST_VERSION_CODE);
            createCodecSchema(db);
            // ADD COLUMN appends at the end, so on upgraded databases encoder and decoder come
            // after db_sent_time. In a fresh schema they sit before local_added_time, so column
            // order differs between the two paths; read columns by name, not position.
            db.execSQL("ALTER TABLE " + CDR_TABLE + " ADD COLUMN " + CdrColumns.encoder + " VARCHAR;");
            db.execSQL("ALTER TABLE " + CDR_TABLE + " ADD COLUMN " + CdrColumns.decoder + " VARCHAR;");
        }
    }

    /**
     * Column names for the call-details table. Each constant equals its own name except
     * db_added_time. MAX_ID_CLAUSE is a where-clause that picks the row with the largest refId,
     * which under AUTOINCREMENT is the newest remaining row.
     */
    public interface CdrColumns {
        
        public static final String refId = "refId";
        public static final String callId = "callId";
        public static final String webToken = "webToken";
        public static final String deviceId = "deviceId";
        public static final String sessionId = "sessionId";
        public static final String callSetupInitiator = "callSetupInitiator";
        public static final String callTearDownInitiator = "callTearDownInitiator";
        public static final String callFinishReason = "callFinishReason";
        
        public static final String platform = "platform";
        public static final String clientVersion = "clientVersion";
        public static final String deviceName = "deviceName";
        public static final String osName ="osName";
        public static final String mcc ="mcc";
        public static final String mnc ="mnc";
        
        public static final String linkType = "linkType";
        public static final String linkSubType = "linkSubType";
        
        public static final String callStartTime = "callStartTime";
        public static final String callEndTime = "callEndTime";
        
        public static final String out_packetCountCnt = "out_packetCountCnt";
        public static final String out_packetRelayedCnt = "out_packetRelayedCnt";
        public static final String out_packetP2PCnt = "out_packetP2PCnt";
        public static final String out_bytesTotalCnt = "out_bytesTotalCnt";
        public static final String out_aud_codecId = "out_aud_codecId";
        public static final String out_aud_byteCnt = "out_aud_byteCnt";
        public static final String out_aud_frameCnt = "out_aud_frameCnt";
        public static final String out_aud_frameSkipCnt = "out_aud_frameSkipCnt";
        public static final String out_aud_totalDuration = "out_aud_totalDuration";
        public static final String out_aud_muteDuration = "out_aud_muteDuration";
        public static final String out_aud_sampleRate = "out_aud_sampleRate";
        public static final String out_vid_codecId = "out_vid_codecId";
        public static final String out_vid_byteCnt = "out_vid_byteCnt";
        public static final String out_vid_frameCnt = "out_vid_frameCnt";
        public static final String out_vid_frameSkipCnt = "out_vid_frameSkipCnt";
        public static final String out_vid_totalDuration = "out_vid_totalDuration";
        public static final String out_vid_muteDuration = "out_vid_muteDuration";
        public static final String out_vid_width = "out_vid_width";
        public static final String out_vid_height = "out_vid_height";
        
        public static final String in_packetCountCnt = "in_packetCountCnt";
        public static final String in_packetRelayedCnt = "in_packetRelayedCnt";
        public static final String in_packetP2PCnt = "in_packetP2PCnt";
        public static final String in_bytesTotalCnt = "in_bytesTotalCnt";
        public static final String in_aud_codecId = "in_aud_codecId";
        public static final String in_aud_byteCnt = "in_aud_byteCnt";
        public static final String in_aud_frameCnt = "in_aud_frameCnt";
        public static final String in_aud_frameSkipCnt = "in_aud_frameSkipCnt";
        public static final String in_aud_totalDuration = "in_aud_totalDuration";
        public static final String in_aud_muteDuration = "in_aud_muteDuration";
        public static final String in_aud_sampleRate = "in_aud_sampleRate";
        public static final String in_vid_codecId = "in_vid_codecId";
        public static final String in_vid_byteCnt = "in_vid_byteCnt";
        public static final String in_vid_frameCnt = "in_vid_frameCnt";
        public static final String in_vid_frameSkipCnt = "in_vid_frameSkipCnt";
        public static final String in_vid_totalDuration = "in_vid_totalDuration";
        public static final String in_vid_muteDuration = "in_vid_muteDuration";
        public static final String in_vid_width = "in_vid_width";
        public static final String in_vid_height = "in_vid_height";
        
        // SQL related
        public static final String MAX_ID_CLAUSE = "refId = (SELECT MAX(refId) FROM " + CDR_TABLE + ")";
        
        /**
         * The column is really named local_added_time; SQL built from this constant gets it right,
         * but a hand-written query must use the string value.
         */
        public static final String db_added_time = "local_added_time";
        public static final String db_sent_time = "db_sent_time";
        public static final String encoder = "encoder";
        public static final String decoder = "decoder";
    }
    
    /**
     * Column names for the table created by createCodecSchema.
     */
    public interface CodecColumns {
        public static final String refId = "refId";
        /**
         * UNIQUE in the schema, so each codec name is stored at most once.
         */
        public static final String codec = "codec";
        public static final String sent = "sent";
    }
}
