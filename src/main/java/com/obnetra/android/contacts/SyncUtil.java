/*
 * Keeps the presence shown for the signed-in account's raw contacts in the Android contacts
 * provider in step with online and offline reports. Two maps are shared by every call on the
 * singleton: one is keyed by web id and holds the last reported mode, the other is keyed by
 * aggregate contact id and holds the last mode queued for writing. Each public update queries the
 * account's raw contacts and passes the cursor and a PresenceLogic subclass to doMap. apply reads
 * one row and queues StatusUpdates inserts for that raw contact's IM data rows, and postProcess
 * applies the queue as one batch. Exceptions in the public methods are logged and swallowed.
 */
package com.obnetra.android.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.util.SparseIntArray;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CollectionUtils.Procedure;
import com.obnetra.android.utilities.QLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Iterator;

import static com.obnetra.android.QikApp.context;
import static com.obnetra.android.utilities.CollectionUtils.array;
import static com.obnetra.android.utilities.CollectionUtils.doMap;
import static com.obnetra.android.utilities.CursorUtils.where;
import static com.obnetra.android.utilities.QikUtil.getAccountType;
import static com.obnetra.android.utilities.QikUtil.getUsername;
import static com.obnetra.android.utilities.QikUtil.isEmpty;
import static com.obnetra.android.utilities.QikUtil.isSignedIn;

@SuppressWarnings("rawtypes")
public class SyncUtil implements QikContactsConstants {
    public static final String TAG = "PresenceSync";

    private SyncUtil() {
    }

    /**
     * Thread.sleep(0) lets a pending interrupt surface as InterruptedException before the sign-in
     * check, so long sync loops can call this between steps to stop early.
     */
    public static void checkForInterrupts()
        throws InterruptedException, AccountLoggedOutException
    {
        Thread.sleep(0);

        if (!isSignedIn()) {
            throw new AccountLoggedOutException("deviceId");
        }
    }

    /**
     * Singleton stuff
     */

    private static class InstanceHolder {
        /**
         * The holder class is initialised on the first getInstance call, and JVM class
         * initialisation makes that single construction thread-safe without locking.
         */
        private static final SyncUtil INSTANCE = new SyncUtil();
    }

    public static SyncUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Scopes the raw contacts URI to the app's account type and the current username. An empty
     * username is treated as signed out and throws, instead of querying with a blank account name.
     */
    public static Uri getContactsUri() throws AccountLoggedOutException {
        String username = getUsername();
        if (isEmpty(username)) {
            throw new AccountLoggedOutException("username");
        }

        String accountType = getAccountType();
        return RawContacts.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, username)
                .build();
    }


    public void setAllOffline() {
        QLog.i(TAG, "Sending all contacts offline...");
        try {
            Uri uri = getContactsUri();
            // Column order matters: the apply implementations read by position, with 0 as raw _ID,
            // 1 as CONTACT_ID, 2 as SYNC1 and 3 as SYNC2.
            String[] fields = array(RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.SYNC1, RawContacts.SYNC2);

            ContentResolver resolver = context().getContentResolver();
            // No selection is given, so rows flagged DELETED are also sent offline.
            Cursor cursor = resolver.query(uri, fields, null, null, null);

            QLog.d(TAG, "\t" + cursor.getCount() + " users will be sent offline");
            doMap(new SendOffline(), cursor);
            // Cleared after the batch, so a later SetActualStatus finds no entry and falls back to
            // OFFLINE for every web id.
            webIdPresence.clear();
        } catch (Throwable e) {
            QLog.e(TAG, "Unhandled exception", e);
        }
    }

    public void setStatus(String qikId) {
        QLog.d(TAG, "Setting status for QikId=" + qikId);
        try {
            Uri uri = getContactsUri();
            String[] fields = array(RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.SYNC1, RawContacts.SYNC2);

            // Matches on SYNC1 (the qik id). The mode written is then looked up by the row's SYNC2
            // value inside SetActualStatus.
            String where = where(RawContacts.SYNC1).eq(qikId).and(RawContacts.DELETED).eq("0").toString();

            ContentResolver resolver = context().getContentResolver();
            Cursor cursor = resolver.query(uri, fields, where, null, null);

            doMap(new SetActualStatus(), cursor);
        } catch (Throwable e) {
            QLog.e(TAG, "Unhandled exception", e);
        }
    }

    /**
     * Looks up the avatar URL stored for the given Qik id.
     *
     * @param qikId qik id of a crew member
     * @return url of avatar
     */
    public String getAvatarUrl(String qikId) {
        Cursor cursor = null;
        try {
            Uri uri = getContactsUri();
            String[] fields = array(RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.SYNC1, RawContacts.SYNC2,
                    RawContacts.SYNC3);

            String where = where(RawContacts.SYNC1).eq(qikId).and(RawContacts.DELETED).eq("0").toString();

            ContentResolver resolver = context().getContentResolver();
            cursor = resolver.query(uri, fields, where, null, null);

            // No matching non-deleted row gives null. If several rows match, only the first is
            // used.
            if (!cursor.moveToFirst()) return null;

            String avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.SYNC3));
            QLog.v(TAG, "Avatar URL for " + qikId + " is " + avatarUrl);
            return avatarUrl;

        } catch (Throwable e) {
            QLog.e(TAG, "Unhandled exception", e);
        } finally {
            // Runs on the early return and on exceptions, so the cursor is closed in every case.
            if (cursor != null) cursor.close();
        }

        // Reached only when an exception was caught and logged.
        return null;
    }

    /**
     * Keyed by web id, the SYNC2 column. registerNewStatuses fills it, SetActualStatus reads it
     * and setAllOffline empties it.
     */
    private HashMap<String, Integer> webIdPresence = new HashMap<String, Integer>();

    /* presence map:
    key - contact id
    value - last presence mode set for it
    */
    private SparseIntArray presenceMap = new SparseIntArray(100);

    /**
     * Rewrites presence for non-deleted rows whose SYNC2 is in webIds, using the mode stored for
     * each web id, or OFFLINE when none is stored. This provider is not consulted for the modes.
     */
    public void setStatuses(Set<String> webIds) {
        try {
            QLog.d(TAG, "Setting statuses for webIds [" + CollectionUtils.str(", ", webIds) + "]");

            // DEBUG: dump presence map
            QLog.d(TAG, "\tPresence map contains info for the following contacts: ");
            Iterator<String> iter = webIdPresence.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                QLog.d(TAG, "\t\t" + key + " : " + String.valueOf(webIdPresence.get(key)));
            }
            // dump end

            Uri uri = getContactsUri();
            String[] fields = array(RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.SYNC1, RawContacts.SYNC2);

            String where = where(RawContacts.SYNC2)
                    .in(webIds)
                    .and(RawContacts.DELETED)
                    .eq("0")
                    .toString();

            ContentResolver resolver = context().getContentResolver();
            Cursor cursor = resolver.query(uri, fields, where, null, null);
            QLog.d(TAG, "\t" + cursor.getCount() + " contacts will be updated");
            doMap(new SetActualStatus(), cursor);
        } catch (Throwable e) {
            QLog.e(TAG, "Unhandled exception", e);
        }
    }

    /**
     * Records each web id's new mode, with the online set first and then the offline set. It then
     * scans every non-deleted raw contact and queues an update only for rows whose web id is in
     * either set. Example: web id "a" in both sets is stored as OFFLINE and written as OFFLINE,
     * because the offline check runs second in both places. A row in neither set keeps mode -1 and
     * gets no operation.
     */
    public void registerNewStatuses(final Set<String> online, final Set<String> offline) {
        try {
            QLog.v(TAG, "Registering new statuses...");

            ContentResolver resolver = context().getContentResolver();

            QLog.v(TAG, "\tWent online:");
            for (String webId : online) {
                webIdPresence.put(webId, Presence.AVAILABLE);
                QLog.d(TAG, "\t\t" + webId);
            }
            if (online.isEmpty()) {
                QLog.i(TAG, "\t\tNone");
            }

            QLog.v(TAG, "\tWent offline:");
            for (String webId : offline) {
                webIdPresence.put(webId, Presence.OFFLINE);
                QLog.v(TAG, "\t\t" + webId);
            }
            if (offline.isEmpty()) {
                QLog.v(TAG, "\t\tNone");
            }

            Uri uri = getContactsUri();
            String[] fields = array(RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.SYNC1, RawContacts.SYNC2);


            String where = where(RawContacts.DELETED).eq("0").toString();
            Cursor cursor = resolver.query(uri, fields, where, null, null);
            QLog.d(TAG, "\tThere are " + cursor.getCount() + " Qik accounts");

            doMap(new PresenceLogic() {
                @Override
                public void apply(Cursor cursor) {
                    // Column 3 is SYNC2 (the web id) and column 1 is the aggregate contact id,
                    // following the fields order above.
                    String webId = cursor.getString(3);
                    int contactId = cursor.getInt(1);

                    int mode = -1;
                    if (online.contains(webId)) mode = Presence.AVAILABLE;
                    if (offline.contains(webId)) mode = Presence.OFFLINE;

                    if (mode > -1) {
                        QLog.d(TAG, "\tUpdating status for WebId=" + webId + " : " + mode);
                        updateContactStatus(cursor.getLong(0), contactId, mode);
                    }
                }
            }, cursor);

        } catch (Throwable e) {
            QLog.e(TAG, "Unhandled exception", e);
        }
    }


    /**
     * SparseIntArray.get returns 0 for an unknown contact, boxed here, so the result is never
     * null, and an unseen contact cannot be told apart from mode 0.
     */
    public Integer getPresence(int contactId) {
        return presenceMap.get(contactId);
    }

    /**
     * Each instance owns its own resolver and operation list, so every doMap pass builds and
     * applies its own batch.
     */
    private abstract class PresenceLogic extends Procedure<Cursor> {
        ContentResolver contentResolver = context().getContentResolver();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        @Override
        public void postProcess() {
            QLog.d(TAG, "Executing update batch. It contains " + operationList.size() + " items");
            // An empty list skips applyBatch entirely. Batch failures are printed and not
            // rethrown, so callers see no error.
            if (!operationList.isEmpty()) {
                try {
                    contentResolver.applyBatch(android.provider.ContactsContract.AUTHORITY,
                            operationList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }

        public void updateContactStatus(long rawContactId, int contactId, int mode) {
            // presenceMap is updated when the operation is queued, ahead of applyBatch in
            // postProcess.
            presenceMap.put(contactId, mode);
            updateContactStatus(operationList, rawContactId, mode);
        }

        /**
         * Reads the raw contact's entity rows. For every row that has a data id and the IM
         * mimetype, it queues a StatusUpdates insert keyed by that data id. Rows with a null
         * DATA_ID carry no data row and are skipped.
         */
        private void updateContactStatus(ArrayList<ContentProviderOperation> operationList,
                                         long rawContactId, int status) {
            ContentResolver resolver = context().getContentResolver();

            Uri dataEntitiesUri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(
                            ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                    ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);

            Cursor c = null;
            try {
                c = resolver.query(
                        dataEntitiesUri,
                        new String[]{
                                ContactsContract.RawContacts.SOURCE_ID,
                                ContactsContract.RawContacts.Entity.DATA_ID,
                                ContactsContract.RawContacts.Entity.MIMETYPE,
                                Phone.NUMBER
                        },
                        null /* where returned entities only */, null, null);

                if (c.moveToFirst()) {
                    do {
                        if (!c.isNull(1) &&
                                c.getString(2).equals(Im.CONTENT_ITEM_TYPE)) {

                            Builder builder = ContentProviderOperation.newInsert(ContactsContract.StatusUpdates.CONTENT_URI);
                            builder.withValue(ContactsContract.StatusUpdates.DATA_ID, c.getLong(1));
                            builder.withValue(ContactsContract.StatusUpdates.PRESENCE, status);
                            builder.withValue(ContactsContract.StatusUpdates.PROTOCOL, Im.PROTOCOL_CUSTOM);
                            builder.withValue(ContactsContract.StatusUpdates.CUSTOM_PROTOCOL, "com.obnetra.android.protocol");
                            // Phone.NUMBER is the generic DATA1 column, which for an IM row holds
                            // the IM handle.
                            builder.withValue(ContactsContract.StatusUpdates.IM_HANDLE, c.getString(3));
                            builder.withValue(ContactsContract.StatusUpdates.STATUS_RES_PACKAGE, QikApp.context().getPackageName());
                            // Allows the provider to yield between operations of a large batch.
                            builder.withYieldAllowed(true);

                            operationList.add(builder.build());
                        }
                    } while (c.moveToNext());
                }

            } finally {
                if (c != null) c.close();
            }
        }

        abstract public void apply(Cursor cursor);
    }

    /**
     * Writes the stored mode for the row's web id. Example: right after setAllOffline clears the
     * map, every row is written as OFFLINE.
     */
    private class SetActualStatus extends PresenceLogic {
        public void apply(Cursor cursor) {
            // Column 0 is the raw contact _ID and column 1 the aggregate CONTACT_ID.
            Long rawContactId = cursor.getLong(0);
            int contactId = cursor.getInt(1);
            String webId = cursor.getString(3);

            int mode = Presence.OFFLINE;
            if (webIdPresence.containsKey(webId)) {
                mode = webIdPresence.get(webId);
            }

            QLog.v(TAG, "setStatuses() | Setting statuses for contactId [" + webId + "]: " + mode);
            updateContactStatus(rawContactId, contactId, mode);
        }
    }

    /**
     * Writes OFFLINE for every row regardless of any stored mode, and leaves the web id map
     * untouched.
     */
    private class SendOffline extends PresenceLogic {
        public void apply(Cursor cursor) {
            Long rawContactId = cursor.getLong(0);
            int contactId = cursor.getInt(1);
            updateContactStatus(rawContactId, contactId, Presence.OFFLINE);
        }
    }
}
