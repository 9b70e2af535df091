/*
 * Keeps call detail records in the CallDetailsRecord table of a BIEventDatabase and reads them
 * back for sending. Incoming and outgoing calls insert a fresh row. The encoder and decoder
 * callbacks patch only their own codec column. onFinishCall reads the row back, sets its finish
 * reason and rewrites it. getPendingCallDetailRecordings then hands out finished rows in batches
 * and stamps them so they are not handed out again until a delay passes. Every method opens its
 * own database helper and closes it in finally; exceptions are logged, and are rethrown only in
 * dev builds.
 */
package com.obnetra.android.metrics.cdr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obnetra.android.QikApp;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.metrics.BIEventDatabase;
import com.obnetra.android.metrics.BiConst;
import com.obnetra.android.metrics.codecs.Codec;
import com.obnetra.android.metrics.util.BiLogger;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CursorUtils;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.logging.QLogger;

import java.util.LinkedList;
import java.util.List;

public class CdrDaoImpl implements CdrDao {
    private static final QLogger log = new BiLogger(CdrDaoImpl.class.getSimpleName());

    /**
     * Context used to build a new BIEventDatabase on every call; no connection is kept between
     * calls.
     */
    private Context context;

    /**
     * Falls back to the application-wide context from QikApp.
     */
    public CdrDaoImpl() {
        this(QikApp.context());
    }

    public CdrDaoImpl(Context context) {
        this.context = context;
    }

    /**
     * Turns a record into table columns, storing booleans as 1 or 0. Encoder and decoder are never
     * written here, so an update built from these values leaves those two columns as they were.
     */
    private static ContentValues createContentValues(CallDetailsRecord cdr) {
        ContentValues v = new ContentValues();
        v.put("callId", cdr.getCallId());
        v.put("webToken", cdr.getWebToken());
        v.put("deviceId", cdr.getDeviceId());
        v.put("sessionId", cdr.getSessionId());
        v.put("callSetupInitiator", cdr.isCallSetupInitiator() ? 1 : 0);
        v.put("callTearDownInitiator", cdr.isCallTearDownInitiator() ? 1 : 0);
        v.put("callFinishReason", cdr.getCallFinishReason());

        // Not null-checked, so a record without an endpoint throws here; callers catch the
        // exception and log it.
        Endpoint endPoint = cdr.getEndpointSpec();

        v.put("platform", endPoint.getPlatformId());
        v.put("clientVersion", endPoint.getClientVersion());
        v.put("deviceName", endPoint.getDeviceName());
        v.put("osName", endPoint.getOsName());

        Link linkSpec = cdr.getLinkSpec();
        // With no link, the mcc, mnc and link columns are left out entirely, so an insert stores
        // the table defaults and an update keeps the old values.
        if (linkSpec != null) {
            v.put("mcc", linkSpec.getMCC());
            v.put("mnc", linkSpec.getMNC());
            v.put("linkType", linkSpec.getLinkType());
            v.put("linkSubType", linkSpec.getLinkSubType());
        }
        v.put("callStartTime", cdr.getCallStartTime());
        v.put("callEndTime", cdr.getCallEndTime());

        // add time if it doesn't exist
        Object localAddedTime = v.get("local_added_time");
        // v is created empty above, so this branch runs on every call and each write stamps
        // local_added_time with the current time in seconds.
        if (localAddedTime == null || localAddedTime.equals("") || localAddedTime.equals("0")) {
            v.put("local_added_time", String.valueOf(CallDetailsRecord.getTimeInSeconds()));
        }

        // by default db_sent_time is 0
        Object dbSentTime = v.get("db_sent_time");
        // For the same reason db_sent_time is written as "0" on every call, which makes a
        // rewritten row eligible again in getPendingCallDetailRecordings.
        if (dbSentTime == null || dbSentTime.equals("") || dbSentTime.equals("0")) {
            v.put("db_sent_time", "0");
        }

        return v;
    }

    /**
     * Rebuilds a record from the cursor's current row by column name. A missing column makes
     * getColumnIndexOrThrow throw. An empty or null codec column becomes a null codec rather than
     * being parsed.
     */
    private static CallDetailsRecord getCallDetailsRecord(Cursor cursor) {
        String callId = getString(cursor, "callId");
        String webToken = getString(cursor, "webToken");
        String deviceId = getString(cursor, "deviceId");
        String sessionId = getString(cursor, "sessionId");
        boolean isCallSetupInitiator = getBoolean(cursor, "callSetupInitiator");
        boolean isCallTearDownInitiator = getBoolean(cursor, "callTearDownInitiator");
        int callFinishReasonCode = getInt(cursor, "callFinishReason");

        long callStartTime = getLong(cursor, "callStartTime");
        long callEndTime = getLong(cursor, "callEndTime");

        int platformCode = getInt(cursor, "platform");
        String clientVersion = getString(cursor, "clientVersion");
        String deviceName = getString(cursor, "deviceName");
        String osName = getString(cursor, "osName");

        int mnc = getInt(cursor, "mnc");
        int mcc = getInt(cursor, "mcc");
        String linkType = getString(cursor, "linkType");
        String linkSubType = getString(cursor, "linkSubType");

        String encoder = getString(cursor, "encoder");
        String decoder = getString(cursor, "decoder");

        Endpoint e = new Endpoint(
                platformCode,
                clientVersion,
                deviceName,
                osName);

        // The argument order (mnc before mcc) matches the package-private Link constructor.
        Link l = new Link(mnc, mcc, linkType, linkSubType);

        return new CallDetailsRecord(
                callId,
                webToken,
                deviceId,
                sessionId,
                isCallSetupInitiator,
                isCallTearDownInitiator,
                callFinishReasonCode,
                e,
                l,
                callStartTime,
                callEndTime,
                TextUtils.isEmpty(encoder) ? null : Codec.fromString(encoder),
                TextUtils.isEmpty(decoder) ? null : Codec.fromString(decoder));
    }

    private static String getString(Cursor cursor, String columnName) {
        final int column = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getString(column);
    }

    /**
     * Reverses the 1/0 encoding used in createContentValues: any nonzero value counts as true.
     */
    private static boolean getBoolean(Cursor cursor, String columnName) {
        return getInt(cursor, columnName) != 0;
    }

    private static long getLong(Cursor cursor, String columnName) {
        final int column = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getLong(column);
    }

    private static int getInt(Cursor cursor, String columnName) {
        final int column = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getInt(column);
    }

    @Override
    public void onOutgoingCall(VideoCallSession session, boolean isCallSetupInitiator) {
        log.v("onOutgoingCall inserting value into CallDetailsRecord DB");
        // A new helper per call; it is closed in finally even when the insert throws.
        BIEventDatabase mHelper = new BIEventDatabase(context);
        try {
            // The isCallSetupInitiator argument is not read; the record is built from the session
            // with true.
            ContentValues values =
                createContentValues(new CallDetailsRecord(session, true));
            final SQLiteDatabase db = mHelper.getWritableDatabase();
            // With CONFLICT_IGNORE a row that clashes with an existing one is skipped and the call
            // returns -1 instead of throwing.
            final long rowId = db.insertWithOnConflict("CallDetailsRecord",
                    null, values, SQLiteDatabase.CONFLICT_IGNORE);

            log.v("onOutgoingCall insert result: " + rowId);
        } catch (Exception e) {
            log.e("Exception in onOutgoingCall()", e);
            // In dev builds the failure is surfaced as a RuntimeException; otherwise it is only
            // logged and the call ends quietly.
            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", e);
            }
        } finally {
            mHelper.close();
        }
    }

    @Override
    public void onEncoder(String conversationId, Codec codec) {
        BIEventDatabase mHelper = new BIEventDatabase(context);
        log.v("Encoder for conversation " + conversationId + " has been determined: " + codec);

        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();

            ContentValues values = new ContentValues(1);
            // A null codec throws here, and the catch below handles it.
            values.put("encoder", codec.toString());

            // Returns the number of rows changed, not a row id; 0 means no row matched the clause.
            final int rowId = db.updateWithOnConflict(
                    "CallDetailsRecord",
                    values,
                    createCodecWhereClause(conversationId),
                    null,
                    SQLiteDatabase.CONFLICT_IGNORE);
            log.v("onEncoder update result: " + rowId);
        } catch (Exception e) {
            log.e("Exception in onEncoder()", e);
            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", e);
            }
        } finally {
            mHelper.close();
        }
    }

    @Override
    public void onDecoder(String conversationId, Codec codec) {
        BIEventDatabase mHelper = new BIEventDatabase(context);
        log.v("Decoder for conversation " + conversationId + " has been determined: " + codec);

        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();

            ContentValues values = new ContentValues(1);
            values.put("decoder", codec.toString());

            final int rowId = db.updateWithOnConflict(
                    "CallDetailsRecord",
                    values,
                    createCodecWhereClause(conversationId),
                    null,
                    SQLiteDatabase.CONFLICT_IGNORE);
            log.v("onDecoder update result: " + rowId);
        } catch (Exception e) {
            log.e("Exception in onDecoder()", e);
            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", e);
            }
        } finally {
            mHelper.close();
        }
    }

    /**
     * Chooses which row a codec update targets. With a conversation id it matches callId. Without
     * one it targets the row with the largest refId, so a codec reported before the id is known
     * lands on that row.
     */
    private String createCodecWhereClause(String convId) {
        log.d("Forming 'where' clause for convId=" + convId + " to update encoder/decoder");
        String whereClause;
        if (convId == null) {
            // set encoder to last call
            log.d("Encoder/decoder: returning WHERE clause: refId = (SELECT MAX(refId) FROM CallDetailsRecord)");
            whereClause = "refId = (SELECT MAX(refId) FROM CallDetailsRecord)";
        } else {
            // set encoder to proper call
            log.d("Encoder/decoder: returning WHERE clause: "
                    + CursorUtils.where("callId").eq(convId).toString());

            whereClause = CursorUtils.where("callId").eq(convId).toString();
        }
        return whereClause;
    }

    @Override
    public void onFinishCall(String callId, int finishCallReason) {
        // Declared outside try so finally can close it even if the query throws.
        Cursor cursor = null;
        BIEventDatabase mHelper = new BIEventDatabase(context);

        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();

            final String whereClause = CursorUtils.where("callId").eq(callId).toString();

            cursor = db.query("CallDetailsRecord", null, whereClause, null, null, null, null);

            // If no row has this callId, nothing is written and the method returns quietly.
            if (cursor.moveToFirst()) {
                final CallDetailsRecord cdr = getCallDetailsRecord(cursor);
                // The finish reason is applied only while the stored reason is still
                // INVALID_REASON, so a second finish event keeps the first reason.
                boolean isCallUnfinished = cdr.getCallFinishReason() == CallFinishReasons.INVALID_REASON;
                if (isCallUnfinished) {
                    cdr.onCallFinish(finishCallReason);
                }
                // The whole record is rewritten even when it was already finished, which resets
                // db_sent_time to "0" and refreshes local_added_time. If several rows share the
                // callId, all of them get the first row's values.
                final int rowId = db.updateWithOnConflict(
                        "CallDetailsRecord",
                        createContentValues(cdr),
                        whereClause,
                        null,
                        SQLiteDatabase.CONFLICT_IGNORE);
                log.v("onFinishCall update result: " + rowId);
            }
        } catch (Exception e) {
            log.e("Exception in onFinishCall()", e);
            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            mHelper.close();
        }
    }

    @Override
    public void printDebugInfo() {
        log.v("print debug info");
        BIEventDatabase mHelper = new BIEventDatabase(context);
        Cursor cursor = null;
        try {
            // Reads every row in storage order and logs each as JSON; an empty table logs nothing.
            cursor = mHelper.getWritableDatabase()
                .query("CallDetailsRecord", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    CallDetailsRecord cdr = getCallDetailsRecord(cursor);
                    log.v(cdr.toJSONString());
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            log.e("Exception in printDebugInfo()", e);
            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            mHelper.close();
        }
    }

    @Override
    public void onIncomingCall(String callId, String webToken) {
        BIEventDatabase mHelper = new BIEventDatabase(context);
        try {
            // Inserted with false where onOutgoingCall passes true, and with only the call id and
            // web token known at this point.
            ContentValues values = createContentValues(new CallDetailsRecord(callId, webToken, false));
            final SQLiteDatabase db = mHelper.getWritableDatabase();
            final long rowId = db.insertWithOnConflict("CallDetailsRecord",
                null, values, SQLiteDatabase.CONFLICT_IGNORE);
            log.v("onIncomingCall insert result: " + rowId);
        } catch (Exception e) {
            log.e("Exception in onIncomingCall()", e);
            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", e);
            }
        } finally {
            mHelper.close();
        }
    }

    @Override
    public void deleteCallDetailRecording(int refId) {
        log.v("deleteCallDetailRecording delete: " + refId);
        BIEventDatabase mHelper = new BIEventDatabase(context);
        try {
            final SQLiteDatabase db = mHelper.getWritableDatabase();
            // Removes the row whose refId matches, the same key returned with each pending record;
            // res is the number of rows deleted.
            final int res = db.delete("CallDetailsRecord",
                CursorUtils.where("refId").eq(refId).toString(), null);
            log.v("deleteCallDetailRecording delete result: " + res);
        } catch (Exception e) {
            log.e("Exception in deleteCallDetailRecording()", e);
            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", e);
            }
        } finally {
            mHelper.close();
        }
    }

    @Override
    public List<CollectionUtils.Pair<String, Integer>> getPendingCallDetailRecordings() {
        log.v("getPendingCallDetailRecordings");
        BIEventDatabase mHelper = new BIEventDatabase(context);

        String callFinishReasonEQ = String.valueOf(CallFinishReasons.INVALID_REASON);
        // Taken once, so every row in this batch gets the same sent stamp.
        final int currDBSentTime = (int) CallDetailsRecord.getTimeInSeconds();
        Cursor cursor = null;
        List<CollectionUtils.Pair<String, Integer>> results = null;
        String whereClause = null;

        try {
            // find the first 10 CDRs which have a call finish reason set
            // and were not marked as sent within the last 10 seconds
            SQLiteDatabase db = mHelper.getWritableDatabase();

            // Rows stamped before this point may be sent again. For example, at time 1000 with a
            // delay of D, a row stamped at 1000 − D or later is skipped. A row still holding 0
            // qualifies once its finish reason is set.
            int dbSentTime = (int) CallDetailsRecord.getTimeInSeconds() - BiConst.BI_REUPLOAD_DELAY_SECONDS;

            // A row qualifies only if its stamp is old enough and its finish reason is not
            // INVALID_REASON, so calls still in progress are never returned.
            whereClause = CursorUtils.where("db_sent_time")
                .lt(String.valueOf(dbSentTime))
                .and("callFinishReason").neq(callFinishReasonEQ)
                .toString();

            // The order-by string carries LIMIT 10, giving the oldest ten rows by refId.
            cursor = db.query("CallDetailsRecord", null, whereClause, null, null, null, "refId LIMIT 10");

            // getColumnIndex returns -1 rather than throwing if refId is missing.
            final int colId = cursor.getColumnIndex("refId");
            results = new LinkedList<CollectionUtils.Pair<String, Integer>>();

            // Rows are stamped one by one while the cursor is open. A row that is handed out but
            // not deleted becomes eligible again after the delay.
            while (cursor.moveToNext()) {
                final CallDetailsRecord cdr = getCallDetailsRecord(cursor);
                final int refId = cursor.getInt(colId);

                final ContentValues cv = new ContentValues();
                // Stamped as an int, whereas createContentValues writes this column as a string.
                cv.put("db_sent_time", currDBSentTime);
                int rowId = db.updateWithOnConflict(
                        "CallDetailsRecord",
                        cv,
                        CursorUtils.where("refId").eq(refId).toString(),
                        null,
                        SQLiteDatabase.CONFLICT_REPLACE);
                log.v("getPendingCallDetailRecordings update db_sent_time result: " + rowId);
                // refId lets the caller delete the row once it has been handled; the null check
                // falls back to an empty JSON string.
                results.add(new CollectionUtils.Pair<String, Integer>(cdr == null ? "" : cdr.toJSONString(), refId));
            }
            if (results.size() == 0) {
                log.v("getPendingCallDetailRecordings not found in DB by query (" + whereClause + ")");
            }
        } catch (Exception e) {
            log.e("getPendingCallDetailRecordings error", e);
            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            mHelper.close();
        }
        return results;
    }

}
