/*
 * Backs a list view with a Cursor that subclasses build in doRequery. requery cancels any earlier
 * RequeryAsyncTask and starts a new one. The query runs on a background thread into a
 * RequeryTaskResult. On completion, applyResult swaps the cursor in, closes the old one and
 * notifies observers; a cancelled task's cursor is closed instead. onDestroy cancels the
 * outstanding task and closes the current cursor, and the nested ContactPresentation holds one
 * row's data, loading phones and contact data lazily through ContactManagerProvider.
 */
package com.obnetra.android.contacts;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.obnetra.android.IContactsAdapter;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikAsyncTask;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ContactsListAdapter extends BaseAdapter implements IContactsAdapter
{

    protected Cursor cursor;
    private RequeryAsyncTask requeryAsyncTask;

    private boolean mDestroyed;

    public ContactsListAdapter()
    {
    }

    public synchronized void clean()
    {
        if (cursor != null)
        {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Only the newest task is meant to be applied. cancel(false) does not interrupt a running
     * doRequery, so the task below checks isCancelled to close such a result instead of applying
     * it. For example, two quick calls leave the first task cancelled, and only the second one's
     * cursor reaches applyResult.
     */
    public synchronized void requery()
    {
        if (requeryAsyncTask != null)
        {
            requeryAsyncTask.cancel(false);
        }
        if (!mDestroyed)
        {
            requeryAsyncTask = new RequeryAsyncTask();
            requeryAsyncTask.checkedExecute((Void)null);
        }
    }

    protected static class RequeryTaskResult
    {
        public Cursor cursor;
        public Object extra;

        protected void discardResult()
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        /**
         * Unlike discardResult, this also nulls the field, so a later discardResult on the same
         * result finds null and does not close the cursor a second time.
         */
        public void cleanUp()
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }

    }

    protected RequeryTaskResult createRequeryTaskResult()
    {
        return new RequeryTaskResult();
    }

    public synchronized void onDestroy()
    {
        if (requeryAsyncTask != null)
        {
            // Attempt to cancel any task that might still be running.
            QLog.v("ContactListAdapter", "Attempting to cancel requery task onDestroy: " + requeryAsyncTask.cancel(false));
            mDestroyed = true;
        }
        clean();
    }


    /**
     * Assigns the new cursor before closing the old one, so the field never refers to a closed
     * cursor. The new value is null if doRequery left it unset.
     */
    protected synchronized void applyResult(RequeryTaskResult requeryTaskResult) {
        Cursor oldCursor = cursor;
        cursor = requeryTaskResult.cursor;
        if (oldCursor != null)
        {
            oldCursor.close();
        }
    }

    private class RequeryAsyncTask extends QikAsyncTask<Void, Void, RequeryTaskResult> {
        @Override
        protected RequeryTaskResult doInBackgroundInternal(Void... voids)
        {
            // Runs on the background thread. If cancellation arrived while doRequery ran, the
            // cursor is closed here at once and the returned result holds null.
            RequeryTaskResult requeryTaskResult = createRequeryTaskResult();
            doRequery(requeryTaskResult);
            if(isCancelled()) {
                // Free any resources allocated by the query, now that processing has been cancelled.
                requeryTaskResult.cleanUp();
            }
            return requeryTaskResult;
        }

        @Override
        protected void onPostExecute(RequeryTaskResult requeryTaskResult)
        {
            super.onPostExecute(requeryTaskResult);
            // Runs on the UI thread; notifyDataSetChanged follows applyResult so the list reads
            // the new cursor.
            if(!isCancelled()) {
                applyResult(requeryTaskResult);
                notifyDataSetChanged();
            }
            else {
                requeryTaskResult.discardResult();
            }
        }

    }

    /**
     * Runs on the background thread and is expected to fill requeryTaskResult.cursor. Leaving it
     * null sets the adapter's cursor to null when the result is applied.
     */
    public abstract void doRequery(RequeryTaskResult requeryTaskResult);

    public static class ContactPresentation
    {
        String displayName;
        int presence;

        private String qikId;
        private String lookupKey;

        private Collection<Phone> phones;
        private Collection<ContactData> contactData;
        boolean ignorePresence;
        final boolean isQikUser;

        /**
         * Qik-id form: isQikUser is true when qikId is non-empty. lookupKey stays null, so
         * getPhones and getContactData never load anything for this instance.
         */
        ContactPresentation(String displayName, String qikId, int presence)
        {
            this.displayName = displayName;
            this.qikId = qikId;
            this.presence = presence;
            isQikUser = !TextUtils.isEmpty(qikId);
        }

        /**
         * Lookup-key form: isQikUser is true for any presence except NO_PRESENCE, so OFFLINE (0)
         * counts as a Qik user while -1 does not.
         */
        public ContactPresentation(String displayName, int presence, String lookupKey)
        {
            this.displayName = displayName;
            this.presence = presence;
            this.lookupKey = lookupKey;
            isQikUser = (presence != Presence.NO_PRESENCE);
        }


        public boolean hasPresence()
        {
            return presence != Presence.NO_PRESENCE;
        }

        public void setIgnorePresence(boolean ignorePresence)
        {
            this.ignorePresence = ignorePresence;
        }

        public boolean isIgnorePresence()
        {
            return ignorePresence;
        }


        public boolean isOnline()
        {
            return presence == Presence.AVAILABLE;
        }

        public boolean isVideoCallAvailable()
        {
            return hasPresence() && isOnline();
        }

        
        public String getLookupKey() {
            return lookupKey;
        }

        public void setPhone(Phone phone)
        {
            if(phones == null) {
                phones = new ArrayList<Phone>();
            }
            else {
                phones.clear();
            }

            phones.add(phone);
        }
        
        /**
         * Caches the manager's list. With no lookup key the result stays null; if the manager
         * returns null, the lookup is repeated on every call.
         */
        public Collection<Phone> getPhones() {
            if(phones == null && lookupKey != null) {
                phones = ContactManagerProvider.getContactManager().getPhones(lookupKey);
            }
            return phones;
        }
        
        public Collection<ContactData> getContactData() {
            if(contactData == null && lookupKey != null) {
                contactData = ContactManagerProvider.getContactManager().getContactData(lookupKey);
            }
            return contactData;
        }
        
        /**
         * Requires a non-empty phone collection: an empty one makes next() throw
         * NoSuchElementException, and a null one throws NullPointerException.
         */
        public String getFirstPhoneNumber() {
            return getPhones().iterator().next().getNumber();
        }

        public void setQikId(String qikId)
        {
            this.qikId = qikId;
        }

        public String getQikId()
        {
            return qikId;
        }

        /**
         * Stores the built phone list in qikId, so later getQikId calls return it too, while the
         * final isQikUser keeps its constructed value.
         */
        public String getQikIdOrPhone()
        {
            if (qikId == null)
            {
                if (getPhones() != null)
                {
                    qikId = Phone.makeCommaSeparatedPhonesList(getPhones());
                }
            }
            return qikId;
         }

    }

}
