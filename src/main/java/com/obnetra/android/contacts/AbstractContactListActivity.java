/*
 * Shows either the phone's contacts or the app's call log in a list with a filter spinner, and
 * turns a row tap into a video call, a compose-message prompt or an add-contact prompt. The
 * constructor flag picks one of two nested adapters and the matching spinner filters, and every
 * list in use shares one static search string. Adapter refreshes go through a handler that runs
 * forced requeries at once and merges change notifications that come within a ten-second period.
 * Dialog buttons read state that the click path stores before the dialog is shown. Call log rows
 * resolve their contact key on a background executor and check that the row still shows them
 * before they update it.
 */
package com.obnetra.android.contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnetra.android.CallLogProvider;
import com.obnetra.android.Compose;
import com.obnetra.android.NameValue;
import com.obnetra.android.R;
import com.obnetra.android.m2m.M2MTabbedActivity;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.QikCustomDialogBuilder;
import com.obnetra.android.utilities.CreamExecutor;
import com.obnetra.android.utilities.ImageListUpdateHandler;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.qikky.QikEngine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractContactListActivity extends M2MTabbedActivity {
    private static final String TAG = "AbstractContactListActivity";
    
    /**
     * Fixed at construction; picks the call log adapter and its filters when true, and the
     * contacts adapter and its filters when false.
     */
    final boolean isCallLog;
    /**
     * Only column read by CallLogAdapter.requeryOnDemand, which compares the newest call start
     * with the last one it saw.
     */
    static final String[] CALL_START_PROJECTION = {"date_start"};
    
    private ContactsListAdapter contactsAdapter;
    private Spinner spinner;
    private ListView contactsList;
    private ArrayAdapter<NameValue> spinnerAdapter;
    
    /**
     * Last value passed to setSearchString, shared by all instances, so a list created later
     * starts with the same filter in onCreate.
     */
    private static String searchString = "";
    /**
     * Copy-on-write, so setSearchString can loop over it while activities add or remove themselves
     * in onCreate and onDestroy.
     */
    private static final List<AbstractContactListActivity> searchListeners = new CopyOnWriteArrayList<AbstractContactListActivity>();

    /**
     * Static filter that is applied to the display names of every live list.
     * @param searchString the display name filter
     */
    public static void setSearchString(final String searchString) {
        // The stored value is saved before the push so that an activity registering in the
        // meantime still picks it up in onCreate.
        AbstractContactListActivity.searchString = searchString;
        for (AbstractContactListActivity activity : searchListeners) {
            activity.setDisplayNameFilter(searchString);
        }
    }

    public AbstractContactListActivity(boolean isCallLog) {
        this.isCallLog = isCallLog;
    }

    /**
     * Set by packPresentation just before a dialog is shown, and read by onPrepareDialog to hand
     * to the compose screen; a later packPresentation call overwrites it.
     */
    private Collection<ContactData> contactData;

    /**
     * Spinner filter value that NewContactsAdapter.setCustomFilter treats as Qik contacts only;
     * any other value also lists phone contacts.
     */
    public static final int SHOW_QIK_CONTACTS_ONLY = 1;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The row tag is a ContactPresentation for the contacts list and a CallLogData for
                // the call log; any other tag throws, and the catch block below logs it.
                final ContactsListAdapter.ContactPresentation presentation = asContactPresentation(view.getTag());
                QLog.d(TAG, ">>>>>>>>>>>>" + presentation.displayName);

                // Call log presentations always set ignore-presence, so tapping a call log row
                // always takes this call path, whatever the presence is.
                if (presentation.isVideoCallAvailable() || presentation.isIgnorePresence()) {
                    final boolean networkGoodForVideoChat = QikUtil.isNetworkGoodForVideoChat();
                    final boolean inCellularCall = QikUtil.isInCellularCall();
                    // A call starts only if both checks pass; a weak network takes priority over
                    // an active cellular call when the dialog is chosen.
                    if (networkGoodForVideoChat && !inCellularCall) {
                        // Use this id to make a call
                        Bundle data = new Bundle();
                        data.putString("contact", presentation.displayName);
                        // Goes under the key "qikId" even though the value may be a phone number,
                        // as getQikIdOrPhone allows.
                        data.putString("qikId", presentation.getQikIdOrPhone());
                        if (presentation.getPhones() != null && !presentation.getPhones().isEmpty()) {
                            data.putString("phone", presentation.getFirstPhoneNumber());
                        }

                        QLog.d(TAG, "contact=" + presentation.displayName +
                                ", qikId=" + presentation.getQikIdOrPhone() + ", phone=" + data.getString("phone"));

                        // Test mode is switched off before every real call; the parent tab host
                        // must be an M2MContacts or the cast throws and the catch logs it.
                        QikEngine.getInstance().setTestMode(false);
                        ((M2MContacts)getParent()).makeCall(data);
                    } else if (!networkGoodForVideoChat) {
                        // Which of the two network dialogs opens depends on whether 3G use is
                        // allowed; either way the bundle carries what the yes-button needs to
                        // compose a message.
                        showDialog(QikUtil.isAllowed3G() ? Dialogs.LOW_NETWORK.id : Dialogs.MOBILE_DATA.id, packPresentation(new Bundle(), presentation));
                    } else {
                        showDialog(Dialogs.IN_CELL_CALL.id);
                    }
                } else {
                    // The message picks one of four texts: Qik user or not, and whether video mail
                    // can be composed or the upgrade hint is added instead.
                    final boolean videoMailAllowed = QikUtil.isComposingVideoMailAllowed();

                    String message;
                    if (presentation.isQikUser) {
                        if (videoMailAllowed) {
                            message = getString(R.string.userNaMsg);
                        } else {
                            message = getString(R.string.user_na) + "\n" +
                                    getString(R.string.user_na_upgrade);
                        }
                    } else {
                        if (videoMailAllowed) {
                            message = getString(R.string.userNotQik);
                        } else {
                            message = getString(R.string.userNotQikShort) + "\n" +
                                    getString(R.string.user_na_upgrade);
                        }
                    }

                    Bundle bundle = new Bundle();
                    // The name comes first, so a user named Ann gets "Ann " followed by the chosen
                    // text.
                    bundle.putString("message", presentation.displayName + " " + message);
                    showDialog(Dialogs.USER_NA, packPresentation(bundle, presentation));
                }
            } catch(Exception e) {
                QLog.e(TAG, "Can't make call/compose message", e);
            }
        }
    };

    /**
     * Has a side effect: besides filling the bundle, it stores the presentation's contact data in
     * the contactData field for onPrepareDialog.
     */
    private Bundle packPresentation(Bundle bundle, ContactsListAdapter.ContactPresentation presentation) {
        bundle.putString("lookupKey", presentation.getLookupKey());
        bundle.putString("qikId", presentation.getQikId());
        contactData = presentation.getContactData();
        return bundle;
    }

    /**
     * Turns a row tag into the shared presentation type; call log rows build a new presentation
     * each time through CallLogData.getContactPresentation.
     */
    private ContactsListAdapter.ContactPresentation asContactPresentation(Object object) {
        ContactsListAdapter.ContactPresentation presentation;
        if (object instanceof ContactsListAdapter.ContactPresentation) {
            presentation = (ContactsListAdapter.ContactPresentation) object;
        } else if (object instanceof CallLogData) {
            CallLogData callLogData = (CallLogData) object;
            presentation = callLogData.getContactPresentation();
        } else {
            throw new ClassCastException(String.valueOf(object.getClass()) + " is not convertible to ContactPresentation");
        }
        return presentation;
    }

    /**
     * Puts the three values the ADD_CONTACT branch of onPrepareDialog reads back under the same
     * keys.
     */
    private static Bundle packCall(CallLogData callLogData) {
        Bundle bundle = new Bundle();
        bundle.putString("displayName", callLogData.getDisplayName());
        bundle.putString("phoneNumber", callLogData.getPhoneNumber());
        bundle.putString("qikUserName", callLogData.getQikUserName());
        return bundle;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, final Bundle bundle) {
        // All three dialogs share one yes-button action: compose a video message when allowed, or
        // else open the premium page.
        if (Dialogs.USER_NA.id == id || Dialogs.LOW_NETWORK.id == id || Dialogs.MOBILE_DATA.id == id) {
            final String lookupKey = bundle.getString("lookupKey");
            final String qikId = bundle.getString("qikId");
            // Captured now, so a later click on another row that overwrites the field does not
            // change this dialog's target.
            final Collection contactData = this.contactData;
            QikCustomDialogBuilder.editPositiveButton(dialog, R.string.r_qik_common_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (QikUtil.isComposingVideoMailAllowed()) {
                        Compose.composeMessage(AbstractContactListActivity.this, lookupKey, contactData, qikId);
                    } else {
                        PremiumScreen.showPremiumPage(AbstractContactListActivity.this, "vm.compose");
                    }
                }
            });
        }

        if (Dialogs.USER_NA.id == id) {
            QikCustomDialogBuilder.editMessage(dialog, bundle.getString("message"));
        } else if (Dialogs.ADD_CONTACT.id == id) {
            final String displayName = bundle.getString("displayName");
            final String phoneNumber = bundle.getString("phoneNumber");
            final String qikUserName = bundle.getString("qikUserName");

            QikCustomDialogBuilder.editMessage(dialog, getString(R.string.addContactDialog_text_name_only, displayName));
            QikCustomDialogBuilder.editPositiveButton(dialog, R.string.r_qik_common_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // This entry has only a phone number and a Qik name, and CallLogData equality
                    // uses just those two, so it matches the tapped row.
                    CallLogData callLogData = new CallLogData();
                    callLogData.setPhoneNumber(phoneNumber);
                    callLogData.setQikUserName(qikUserName);
                    // Recording the pair first makes mayAddContact false and makes getView hide
                    // the button for that row until onResume clears the set.
                    justAdded.add(callLogData);
                    dialog.dismiss();
                    ContactManagerProvider.getContactManager().addContact(displayName, phoneNumber, qikUserName);
                    // Forces the rows to redraw so the add button disappears at once, without
                    // waiting for a requery.
                    contactsAdapter.notifyDataSetChanged();
                }});
        }
        super.onPrepareDialog(id, dialog, bundle);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.contacts_list);
        contactsList = (ListView) findViewById(R.id.contactList_list);
        contactsList.setOnItemClickListener(itemClickListener);
        contactsList.setSelector(R.drawable.contact_over);
        // The adapter must exist before getSpinner, which reads its count, and before the filter
        // is applied below.
        contactsAdapter = createAdapter();
        contactsAdapter.setListView(contactsList);
        contactsList.setAdapter(contactsAdapter);
        getSpinner();
        // Registered before the current search string is applied, so no setSearchString call can
        // be lost between the two steps.
        searchListeners.add(this);
        setDisplayNameFilter(searchString);
    }

    /**
     * Given to the call log provider by CallLogAdapter; each provider update becomes a forced
     * requery.
     */
    private CallLogProvider.OnUpdateListener updateListener = new CallLogProvider.OnUpdateListener() {
        public void onUpdate() {
            QLog.d(TAG, "CallLog updated");
            update();
        }
    };

    /**
     * Requests a forced requery of the list adapter.
     */
    public void update() {
        Message msg = requeryHandler.obtainMessage();
        msg.what = Messages.REQUERY.id;
        // A nonzero arg1 makes the handler requery at once, skipping the ten-second merge logic.
        msg.arg1 = 1;
        requeryHandler.sendMessage(msg);
    }

    /**
     * Creates the adapter only once and registers the shared observer: with the contact manager
     * for the call log, or on the adapter's URI, including child URIs, for contacts.
     */
    private ContactsListAdapter createAdapter() {
        if (contactsAdapter == null) {
            if (isCallLog) {
                contactsAdapter = new CallLogAdapter(updateListener);
                ContactManagerProvider.getContactManager().registerObserver(cs);
            } else {
                contactsAdapter = new NewContactsAdapter(this);
                getContentResolver().registerContentObserver(contactsAdapter.getUri(), true, cs);
            }
        }
        return contactsAdapter;
    }

    /**
     * Builds the spinner once; each selection passes the chosen value to the adapter's
     * setCustomFilter.
     */
    private Spinner getSpinner() {
        if (spinner == null) {
            spinner = (Spinner) findViewById(R.id.contactList_contactsFilter);
            spinner.setAdapter(getSpinnerAdapter());

            AdapterView.OnItemSelectedListener contactFilterListener = new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    NameValue newSel = getSpinnerAdapter().getItem(position);
                    contactsAdapter.setCustomFilter(newSel.getValue());
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            spinner.setOnItemSelectedListener(contactFilterListener);
            // If the contacts list is empty when the spinner is built, the second filter entry is
            // selected instead of the first, as long as there is one.
            if (!isCallLog && contactsAdapter.getCount() == 0 && spinner.getCount() > 1) {
                spinner.setSelection(1);
            }
        }
        return spinner;
    }

    private ArrayAdapter<NameValue> getSpinnerAdapter() {
        if (spinnerAdapter == null) {
            // The two filter sets come from paired name and value resource arrays, picked by the
            // mode.
            NameValue[] filters = isCallLog ?
                    NameValue.loadNameValues(this, R.array.callLog_filterNames, R.array.callLog_filterValues) :
                    NameValue.loadNameValues(this, R.array.contacts_filterNames, R.array.contacts_filterValues);
            spinnerAdapter = new ArrayAdapter<NameValue>(this, R.layout.spinner_item, filters);
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        }
        return spinnerAdapter;
    }

    public void setDisplayNameFilter(String displayNameFilter) {
        contactsAdapter.setDisplayNameFilter(displayNameFilter);
    }

    /**
     * Volatile because the content observer reads it when a change arrives; changes seen while
     * paused are dropped.
     */
    private volatile boolean mPaused;
    @Override
    public void onPause() {
        mPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        // Add-contact buttons hidden by earlier dialogs show again once the list is redrawn after
        // resume.
        justAdded.clear();
        // Makes up for observer changes dropped while paused by comparing the newest call time,
        // for the call log only.
        requeryOnDemand();
    }

    private void requeryOnDemand() {
        // The contacts adapter has no on-demand check, so only the call log adapter is asked.
        if (contactsAdapter instanceof CallLogAdapter) {
            ((CallLogAdapter)contactsAdapter).requeryOnDemand();
        }
    }

    @Override
    public void onTabActivate() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard when this tab becomes active, then checks the call log for new
        // calls.
        imm.hideSoftInputFromWindow(contactsList.getApplicationWindowToken(), 0);
        requeryOnDemand();
    }

    @Override
    public void onDestroy() {
        // Steps the listener out of search updates and observer notifications before the adapter
        // is released.
        searchListeners.remove(this);
        getContentResolver().unregisterContentObserver(cs);
        // Removing pending CLEAN messages before sending one leaves exactly one queued.
        requeryHandler.removeMessages(Messages.CLEAN.id);
        requeryHandler.sendEmptyMessage(Messages.CLEAN.id);
        contactsAdapter.onDestroy();
        contactsAdapter = null;
        contactsList = null;
        super.onDestroy();
    }
    
    /**
     * Responsible for making requests to an adapter for contacts or call log
     * asynchronously.
     */
    Handler requeryHandler = new Handler() {
        final static long REQUERY_PERIOD = 10000L; //milliseconds
        // Zero at the start, so the first unforced message is always more than a period after it
        // and requeries at once.
        long lastRequeryAt = 0L;
        // End of a postponement window; while the current time is before it, a delayed forced
        // requery is already queued.
        long forceRequeryAt = 0L;
        
        private void requery(long msgTime) {
            // Skipped once onDestroy has set the adapter to null.
            if (contactsAdapter != null) {
                contactsAdapter.requery(); // Forced
                lastRequeryAt = msgTime; // Update time
            }
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == Messages.REQUERY.id) {
                long msgTime = System.currentTimeMillis();
                QLog.v(TAG, "MSG_REQUERY received at=" + msgTime +
                        " diff=" + (msgTime - lastRequeryAt));
                // Example with a period of 10000 ms: an unforced message at T requeries; one at
                // T+3000 sets forceRequeryAt to T+13000 and queues a forced message for ten
                // seconds later; one at T+5000 is ignored; at T+13000 the forced message
                // requeries.
                if (msg.arg1 != 0) {                    
                    QLog.v(TAG, "Force requery");
                    requery(msgTime);
                } else if (msgTime - lastRequeryAt > REQUERY_PERIOD &&
                        msgTime > forceRequeryAt) {
                    // if the event messages (like from cs) come early - delay the requery.
                    QLog.v(TAG, "Requery by schedule");
                    requery(msgTime);
                } else if (msgTime > forceRequeryAt) {
                    QLog.v(TAG, "Postpone requery");
                    forceRequeryAt = msgTime + REQUERY_PERIOD;
                    // Forced (arg1 = 1) so it requeries when it arrives, however recent the last
                    // requery was.
                    final Message postponedMessage = new Message();
                    postponedMessage.what = Messages.REQUERY.id;
                    postponedMessage.arg1 = 1;
                    requeryHandler.sendMessageDelayed(postponedMessage, REQUERY_PERIOD);
                } else {
                    // Ignore this requery message since previous postponedMessage
                    // will be handled soon
                    QLog.v(TAG, "Ignore requery");
                }
            } else if (msg.what == Messages.CLEAN.id){
                if (contactsAdapter != null) {
                    contactsAdapter.clean();
                }
            }
        }
    };

    ContentObserver cs = new ContentObserver(requeryHandler) {
        public void onChange(boolean selfChange) {
            // Sends an unforced REQUERY, so bursts of change events fold into at most one requery
            // per period.
            if (!mPaused) {
                QLog.d(TAG, "Contact changed! " + selfChange);
                requeryHandler.sendEmptyMessage(Messages.REQUERY.id);
            }
        }
    };

    enum Messages {
        REQUERY,
        CLEAN;

        final int id;
        Messages() {
            // Ids start at 1, REQUERY = 1 and CLEAN = 2, so neither is 0, the default what of a
            // new Message.
            id = ordinal() + 1;
        }
    }

    /**
     * Call log entries added as contacts from the dialog since the last resume; matching uses
     * CallLogData equality, so only phone number and Qik id count.
     */
    private final Set<CallLogData> justAdded = new HashSet<CallLogData>();
    /**
     * Background executor that looks up each call log row's contact key off the UI thread.
     */
    private final CreamExecutor contactRequester = new CreamExecutor(14, 40);

    /**
     * Contains phone number, qik id, display name of call log items.
     */
    private class CallLogData {
        private String phoneNumber;
        private String qikId;
        private String contactName;
        private int callType;
        private long callStartTime;
        /**
         * Stays NO_PRESENCE for every call log entry; nothing in the shown code sets it.
         */
        private int presence = Presence.NO_PRESENCE;
        /**
         * Null until the background lookup in getView sets it, and stays null if no contact has
         * the entry's Qik id.
         */
        private String lookupKey;

        public String getLookupKey() {
            return lookupKey;
        }

        public void setLookupKey(String lookupKey) {
            this.lookupKey = lookupKey;
        }

        public void setCallStartTime(long callStartTime) {
            this.callStartTime = callStartTime;
        }

        public String getCallStartTimeAsString() {
            // Formats in the default locale and time zone, with a medium date and a short time.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(callStartTime);
            return dateFormat.format(calendar.getTime());
        }

        public void setContactName(String contactName) {
            this.contactName = contactName;
        }

        public void setQikUserName(String qikUserName) {
            this.qikId = qikUserName;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            // Only the output of StringUtils.filterDigits is kept, so equality and hashing compare
            // the filtered number.
            this.phoneNumber = StringUtils.filterDigits(phoneNumber);
        }

        public int getCallLogImageId() {
            // Outgoing and missed calls get their own icons; every other call type, rejected
            // included, shows the incoming icon.
            return callType == CallLogProvider.TYPE_OUTGOING ? R.drawable.m2m_recent_list_outgoing_icon
                    : callType == CallLogProvider.TYPE_MISSED ? R.drawable.m2m_recent_list_missed_icon
                    : R.drawable.m2m_recent_list_incoming_icon;
        }

        public void setCallType(int callType) {
            this.callType = callType;
        }

        public String getQikUserName() {
            return qikId;
        }

        public String getDisplayName() {
            // Falls back to the Qik id when there is no cached name, whether it is null or empty.
            return TextUtils.isEmpty(contactName) ? qikId : contactName;
        }

        public boolean isContactFound() {
            return lookupKey != null;
        }

        /**
         * The add button is offered only for incoming, missed or rejected calls whose number and
         * Qik id were not just added and that no contact matched.
         */
        public boolean mayAddContact() {
            return callIsIncomingMissedOrRejected() &&
                    !justAdded.contains(this) &&
                    !isContactFound();
        }

        private boolean callIsIncomingMissedOrRejected() {
            return callType == CallLogProvider.TYPE_INCOMING
                    || callType == CallLogProvider.TYPE_MISSED
                    || callType == CallLogProvider.TYPE_REJECTED;
        }

        public ContactsListAdapter.ContactPresentation getContactPresentation() {
            // The presentation carries at most the one phone number; setting ignore-presence sends
            // taps to the call path in the click listener.
            final ContactsListAdapter.ContactPresentation result = new ContactsListAdapter.ContactPresentation(contactName, qikId, presence);
            if (phoneNumber != null) {
                final Phone phone = new Phone();
                phone.setNumber(phoneNumber);
                result.setPhone(phone);
            }
            result.setIgnorePresence(true);
            return result;
        }

        @Override
        public String toString() {
            return contactName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CallLogData that = (CallLogData) o;

            // Name, call type, time and lookup key play no part, so two calls from the same number
            // and Qik id are equal; this lets justAdded match rows.
            if (phoneNumber != null ? !phoneNumber.equals(that.phoneNumber) : that.phoneNumber != null) return false;
            if (qikId != null ? !qikId.equals(that.qikId) : that.qikId != null) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, with a null field counting as 0.
            int result = phoneNumber != null ? phoneNumber.hashCode() : 0;
            result = 31 * result + (qikId != null ? qikId.hashCode() : 0);
            return result;
        }
    }

    /**
     * Call Log list adapter
     */
    public class CallLogAdapter extends ContactsListAdapter {
        
        private static final String TAG = "CallLogAdapter";
        
        private int callTypeFilter = CallLogProvider.TYPE_ALL;
        private String displayNameFilter;
        /**
         * Cached on each doRequery so getItemId can read _id by index.
         */
        private int idIndex; // index of
                             // CallLogProvider.CALLLOG_CONTENT_URI._ID column
        private CallLogProvider callLogProvider;
        private ContactsFinder contactFinder;
        private List<CallLogData> callLogs = new ArrayList<CallLogData>();
        private ContactsBitmapSearcher bitmapSearcher;
        /**
         * SystemClock.elapsedRealtime value of the last on-demand check, used for the 100 ms
         * throttle.
         */
        long lastQueryCheckTime = 0; // in milliseconds.
        private final ImageListUpdateHandler imageListUpdateHandler;
        
        
        /**
         * @param listener receives call log updates
         */
        public CallLogAdapter(CallLogProvider.OnUpdateListener listener) {
            // The provider and its listener must be set before requery, since doRequery queries
            // through the provider.
            createCallLogProvider(listener);
            imageListUpdateHandler = new ImageListUpdateHandler(R.drawable.m2m_list_avatar);
            requery();
        }

        @Override
        public final Uri getUri() {
            return CallLogProvider.CALLLOG_CONTENT_URI;
        }

        @Override
        public void doRequery(RequeryTaskResult result) {
            // Newest rows first by _id; the same constraint as the on-demand check, so both see
            // the same filtered rows.
            result.cursor = getCallLogProvider().query(getUri(), null,
                    createConstraint(), null, "_id DESC");
            idIndex = result.cursor.getColumnIndex("_id");

            // Rows are turned into CallLogData here during the requery, so getView reads them from
            // a list without touching the cursor.
            List<CallLogData> callLogs = new ArrayList<CallLogData>();
            result.extra = callLogs;

            if (result.cursor.moveToFirst()) {
                int position = 0;
                do {
                    callLogs.add(getCallLogData(result.cursor, position));
                    position ++ ;
                } while (result.cursor.moveToNext());
            }
        }
        
        @Override
        public int getCount() {
            return (cursor != null ? cursor.getCount() : 0);
        }

        @Override
        public Object getItem(int position) {
            // Each item lookup may start an on-demand check; the string returned only holds the
            // position.
            requeryOnDemand();
            cursor.moveToPosition(position);
            return "pos:" + position;
        }

        private void requeryOnDemand() {
            long currentTime = SystemClock.elapsedRealtime();
            // The check time is updated on every call, so a run of calls less than 100 ms apart
            // keeps being throttled until a gap of at least 100 ms.
            boolean tooSoonToRequery = currentTime - lastQueryCheckTime < 100L;
            lastQueryCheckTime = currentTime;
            if (!tooSoonToRequery) {
                Cursor callLogCursor = getCallLogProvider().query(getUri(), CALL_START_PROJECTION, createConstraint(), null,
                        "date_start DESC");

                // An empty result skips the comparison and requeries anyway.
                if (callLogCursor.moveToFirst()) {
                    String callTimestampString = callLogCursor.getString(0);
                    String lastCallTimestamp = QikPreferences.getLastCallTimestamp();
                    // The last seen timestamp lives in shared preferences, so a newest call time
                    // that matches it means there is nothing new and no requery.
                    if (callTimestampString.equals(lastCallTimestamp)) {
                        callLogCursor.close();
                        return ;
                    } else {
                        QikPreferences.setLastCallTimestamp(callTimestampString);
                    }
                }

                callLogCursor.close();
                requery();
            }
        }

        /**
         * Returns the _id column at the given position, or -1 when the position is out of range or
         * the read throws.
         */
        public long getItemId(Cursor cursor, int position) {
            try {
                if (cursor.moveToPosition(position)) {
                    return cursor.getLong(idIndex);
                }
            } catch (Exception exc) {
                QLog.e(TAG, "getItemId() has thrown an exception", exc);
            }
            
            return -1L;
        }

        /**
         * Reads each column by name, so a missing column throws from getColumnIndexOrThrow and
         * ends the requery.
         */
        private CallLogData getCallLogData(Cursor cursor, int position) {
            CallLogData callLogData = new CallLogData();
            getItemId(cursor, position);
            callLogData.setCallType(cursor.getInt(cursor
                    .getColumnIndexOrThrow("call_type")));
            callLogData.setPhoneNumber(cursor.getString(cursor
                    .getColumnIndexOrThrow("phone")));
            callLogData.setCallStartTime(cursor.getLong(
                    cursor.getColumnIndexOrThrow("date_start")));
            callLogData.setContactName(cursor.getString(cursor
                    .getColumnIndexOrThrow("cached_name")));
            callLogData.setQikUserName(cursor.getString(cursor
                    .getColumnIndexOrThrow("qik_id")));
            return callLogData;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.calllog_item, parent, false);
            }

            // Indexes the list built by the last applied requery.
            final CallLogData data = callLogs.get(pos);

            String phoneNumber = data.getPhoneNumber().trim();
            // An entry with no digits in its number shows the placeholder text instead.
            if (phoneNumber.length() == 0) {
                phoneNumber = getString(R.string.qtn_no_phone_number);
            }

            ((TextView) convertView.findViewById(R.id.callLog_time)).setText(data
                    .getCallStartTimeAsString());
            ((TextView) convertView.findViewById(R.id.callLog_displayName)).setText(data
                    .getDisplayName());
            ((TextView) convertView.findViewById(R.id.callLog_phoneNumber)).setText(phoneNumber);
            ((ImageView) convertView.findViewById(R.id.callLog_callType)).setImageResource(data
                    .getCallLogImageId());

            boolean justAddedFromAddContactDialog = justAdded.contains(data);
            // A recycled row that showed another entry, or an entry just added, hides the button
            // until the background lookup decides again.
            if (!data.equals(convertView.getTag()) || justAddedFromAddContactDialog) {
                convertView.findViewById(R.id.callLog_addContact).setVisibility(View.GONE);
            }
            // The tag marks which entry this view shows now; both the check above and the callback
            // below compare against it.
            convertView.setTag(data);
            final View view = convertView;
            contactRequester.execute(new Runnable() {

                public void run() {
                    // Runs on contactRequester; the lookup key it finds decides both whether the
                    // add button shows and which avatar key is used.
                    final String lookupKey = getContactsFinder().contactKeyByQikId(
                            data.getQikUserName());
                    data.setLookupKey(lookupKey);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // the row may have been recycled for another item meanwhile
                            if (view.getTag() == data) {
                                initAddContactButton(data, view);
                                ImageView imageView = (ImageView) view.findViewById(R.id.callLog_callAvatar);

                                // Entries without a contact use the lower-cased Qik user name as
                                // the image key.
                                String key = (data.getLookupKey() == null) ? data.getQikUserName().toLowerCase() : data.getLookupKey();
                                imageListUpdateHandler.updateImage(key, pos, imageView);
                                // A bitmap is fetched only once per key; later rows with the same
                                // key reuse what the image handler holds.
                                if (!imageListUpdateHandler.isRequested(key)) {
                                    getBitmapSearcher().getBitmapByContactKey(imageListUpdateHandler.getHandler(), key, data.getQikUserName(), true);
                                    imageListUpdateHandler.addRequested(key);
                                }
                            }
                        }
                    });

                }
            });
            
            return convertView;
        }

        private void initAddContactButton(final CallLogData data, final View view) {
            ImageView addContact = (ImageView) view.findViewById(R.id.callLog_addContact);
            // Whether the button shows depends on mayAddContact, which needs the lookup key set by
            // the background lookup.
            if (!data.mayAddContact()) {
                addContact.setVisibility(View.GONE);
            } else {
                addContact.setVisibility(View.VISIBLE);
                // The bundle is built now, so the dialog opens with this entry's values even if
                // the row is reused later.
                final Bundle args = packCall(data);

                addContact.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showDialog(Dialogs.ADD_CONTACT, args);
                    }

                });
            }
        }

        /**
         * Uses the provider's single instance and sets its listener only the first time, since
         * later calls find callLogProvider set.
         */
        private CallLogProvider createCallLogProvider(CallLogProvider.OnUpdateListener listener) {
            if (callLogProvider == null) {
                callLogProvider = CallLogProvider.getInstance();
                getCallLogProvider().setListener(listener);
            }

            return getCallLogProvider();
        }

        private CallLogProvider getCallLogProvider() {
            return callLogProvider;
        }

        private ContactsBitmapSearcher getBitmapSearcher() {
            if (bitmapSearcher == null) {
                bitmapSearcher = new ContactsBitmapSearcher();
            }
            return bitmapSearcher;
        }

        /**
         * Sets the filter according to selected TAB on calllog
         * @param filter
         */
        public void setCustomFilter(int filter) {
            // Requeries every time, even if the value has not changed.
            callTypeFilter = filter;
            applyFilter();
        }

        /**
         * Sets the display name filter - a query constraint
         * @param newFilter
         */
        public void setDisplayNameFilter(String newFilter) {
            displayNameFilter = newFilter;
            applyFilter();
        }
        
        /**
         * Synchronized around requery, so two filter changes start their requeries one after the
         * other.
         */
        private synchronized void applyFilter() {
            requery();
        }

        /**
         * Example: filter "ann" with a call type of X gives cached_name LIKE '%ann%' AND
         * call_type=X AND call_type!=TYPE_STARTED_NOT_CONFIRMED; with no filters only the last
         * clause remains.
         */
        private String createConstraint() {
            boolean withQuery = displayNameFilter != null && !displayNameFilter.equals("");
            boolean withTypeLimit = callTypeFilter != CallLogProvider.TYPE_ALL;
            StringBuilder sb = new StringBuilder();
            
            if (withQuery) {
                // The name is put into the SQL text after StringUtils.escape, not bound as an
                // argument.
                sb.append("cached_name").append(
                        " LIKE '%").append(StringUtils.escape(displayNameFilter)).append("%'");
            }
            
            if (withTypeLimit) {
                if (withQuery) {
                    sb.append(" AND ");
                }

                sb.append("call_type").append("=").append(callTypeFilter);
            }
            
            if (withTypeLimit || withQuery) {
                sb.append(" AND ");
            }
            // Always added, so unconfirmed started calls never show, whatever the filters are.
            sb.append("call_type").append("!=").append(CallLogProvider.TYPE_STARTED_NOT_CONFIRMED);
            
            return sb.toString();
        }

        private ContactsFinder getContactsFinder() {
            if (contactFinder == null) {
                // Created on first use, which happens on a contactRequester thread from getView.
                contactFinder = ContactManagerProvider.createFinder();
            }
            return contactFinder;
        }

        @Override
        public void clean() {
            super.clean();
            // Also clears the cached avatars when the handler's CLEAN message runs.
            imageListUpdateHandler.clear();
        }

        @Override
        public void onDestroy() {
            if (bitmapSearcher != null) {
                bitmapSearcher.onDestroy();
            }
            super.onDestroy();
        }
        
        @Override
        public void setListView(ListView listView) {
            // Only the image handler keeps the list view; it uses it to refresh avatars when
            // bitmaps arrive.
            imageListUpdateHandler.setListView(listView);  
        }
        
        @Override
        public long getItemId(int position) {
            return getItemId(cursor, position);
        }

        @Override
        protected void applyResult(RequeryTaskResult result) {
            super.applyResult(result);
            // Swaps in the rows built by doRequery, so getView and getCount come from the same
            // result.
            callLogs = (List<CallLogData>) result.extra;
        }
    }

    protected ContactsListAdapter getContactsAdapter() {
        return contactsAdapter;
    }

    /**
     * Contact's loader and adapter
     *
     */
    public static class NewContactsAdapter extends ContactsListAdapter {
        private static final String TAG = "NewContactsAdapter";

        /**
         * Columns read from the contacts Data table; mode holds presence and data1 the IM handle,
         * used as the Qik id.
         */
        private static final String[] PROJECTION = {"_id", "display_name", "lookup", "mode", "data1"};

        private String displayNameFilter;
        /**
         * Starts true, so a new adapter lists only Qik contacts until a spinner selection changes
         * it.
         */
        private boolean showQikContactsOnly = true;
        private final ImageListUpdateHandler imageListUpdateHandler = new ImageListUpdateHandler(R.drawable.m2m_list_avatar);
        private ContactsBitmapSearcher bitmapSearcher;
        private ArrayList<ContactPresentation> contacts;
        private Context context;

        public NewContactsAdapter(Context context) {
            this.context = context;
            contacts = new ArrayList<ContactPresentation>();
            requery();
        }

        public int getCount() {
            // Counts the list from the last applied requery; it is empty until the first result
            // arrives.
            return contacts.size();
        }

        public Object getItem(int position) {
            // Like the call log adapter, it returns only a position string; click handling reads
            // the row view's tag instead.
            return "pos:" + position;
        }

        public long getItemId(int position) {
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.contacts_item, parent, false);
            }

            ContactPresentation row = contacts.get(position);
            ((TextView) convertView.findViewById(R.id.contactItem_displayName)).setText(row.displayName);

            ImageView videoChatIcon = (ImageView) convertView.findViewById(R.id.contactItem_videoChat);
            // The presence icon shows only for rows that have presence, online or offline;
            // phone-only rows hide it.
            if (row.hasPresence()) {
                videoChatIcon.setVisibility(View.VISIBLE);
                if (row.isOnline()) {
                    videoChatIcon.setImageResource(R.drawable.m2m_list_video_presence_icon_online);
                } else {
                    videoChatIcon.setImageResource(R.drawable.m2m_list_video_presence_icon_offline);
                }
            } else {
                videoChatIcon.setVisibility(View.GONE);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.contactItem_avatar);
            String key = row.getLookupKey();
            imageListUpdateHandler.updateImage(key, position, image);
            // Bitmaps are requested once per lookup key; the final false flag differs from the
            // call log's true for the same call.
            if (!imageListUpdateHandler.isRequested(key)) {
                getBitmapSearcher().getBitmapByContactKey(imageListUpdateHandler.getHandler(), key, row.getQikId(), false);
                imageListUpdateHandler.addRequested(key);
            }
            // The click listener reads this tag through asContactPresentation.
            convertView.setTag(row);
            return convertView;
        }

        @Override
        public Uri getUri() {
            return ContactsContract.Data.CONTENT_URI;
        }

        public void setDisplayNameFilter(String displayNameFilter){
            // Requeries only when the text changes; blank text is stored as null, which turns off
            // the name clause in both queries.
            if (!StringUtils.equals(displayNameFilter, this.displayNameFilter)) {
                this.displayNameFilter = displayNameFilter != null && displayNameFilter.trim().length() == 0 ? null : displayNameFilter;
                requery();
            }
        }

        @Override
        public void setCustomFilter(int filter) {
            // Requeries only when the mode flips; any value other than SHOW_QIK_CONTACTS_ONLY
            // means Qik plus phone contacts.
            final boolean newShowQikContactsOnly = filter == SHOW_QIK_CONTACTS_ONLY;
            if (newShowQikContactsOnly != showQikContactsOnly) {
                showQikContactsOnly = newShowQikContactsOnly;
                requery();
            }
        }

        @Override
        public void setListView(ListView listView) {
            imageListUpdateHandler.setListView(listView);
        }

        private Cursor getQikContactsCursor() {
            // Sorted by presence mode, highest first, then by name case-insensitively.
            final String sortOrderString = "mode" + " DESC, LOWER(display_name)";
            // Matches IM data rows of this app's protocol, one row per Qik handle.
            String where = "mimetype = \"vnd.android.cursor.item/im\"" + " AND data6 = \"com.obnetra.android.protocol\"";
            where += " AND data1 <> ?"; // Not myself
            String[] whereArgs;
            if (displayNameFilter != null) {
                where += " AND display_name LIKE ?";
                // The arguments follow the placeholders in order: own user name first, then the
                // LIKE pattern; String.valueOf turns a null user name into "null".
                whereArgs = new String[] {String.valueOf(QikUtil.getUsername()), "%" + displayNameFilter + "%"};
            } else {
                whereArgs = new String[] {String.valueOf(QikUtil.getUsername())};
            }
            return context.getContentResolver().query(getUri(), PROJECTION, where, whereArgs, sortOrderString);
        }

        private Cursor getPhoneContactsCursor() {
            // Phone number rows; a contact with several numbers gives several rows, which
            // doRequery folds into one.
            String where = "mimetype = \"vnd.android.cursor.item/phone_v2\"";
            String[] whereArgs = null;
            if (displayNameFilter != null) {
                where += " AND display_name LIKE ?";
                whereArgs = new String[] {"%" + displayNameFilter + "%"};
            }
            return context.getContentResolver().query(getUri(), PROJECTION, where, whereArgs, "LOWER(display_name)");
        }

        @Override
        public void doRequery(RequeryTaskResult result) {
            final long start = System.currentTimeMillis();
            QLog.v(TAG, "doRequery()");
            // Qik contacts are read first, so they lead the list and their lookup keys block the
            // same contacts when phone rows are added.
            Cursor qikContactsCursor = getQikContactsCursor();
            HashSet<String> processedKeys = new HashSet<String>();
            ArrayList<ContactPresentation> contacts = new ArrayList<ContactPresentation>(qikContactsCursor.getCount());
            if (qikContactsCursor.moveToFirst()) {
                do {
                    String displayName = qikContactsCursor.getString(qikContactsCursor.getColumnIndex("display_name"));
                    String lookupKey = qikContactsCursor.getString(qikContactsCursor.getColumnIndex("lookup"));
                    String qikId = qikContactsCursor.getString(qikContactsCursor.getColumnIndex("data1"));
                    int presence = qikContactsCursor.getInt(qikContactsCursor.getColumnIndex("mode"));
                    ContactPresentation row = new ContactPresentation(displayName, presence, lookupKey);
                    row.setQikId(qikId);
                    contacts.add(row);
                    // Qik rows are added without checking the set, so a contact with two Qik
                    // handles gives two rows.
                    processedKeys.add(lookupKey);
                } while (qikContactsCursor.moveToNext());
            }
            qikContactsCursor.close();
            if (!showQikContactsOnly) {
                Cursor phoneContactsCursor = getPhoneContactsCursor();
                if (phoneContactsCursor.moveToFirst()) {
                    do {
                        String lookupKey = phoneContactsCursor.getString(phoneContactsCursor.getColumnIndex("lookup"));
                        // contacts already listed as Qik contacts are skipped
                        if (!processedKeys.contains(lookupKey)) {
                            String displayName = phoneContactsCursor.getString(phoneContactsCursor.getColumnIndex("display_name"));
                            contacts.add(new ContactPresentation(displayName, Presence.NO_PRESENCE, lookupKey));
                            processedKeys.add(lookupKey);
                        }
                    } while (phoneContactsCursor.moveToNext());
                }
                phoneContactsCursor.close();
            }
            // This adapter keeps no cursor; the whole result travels in extra as a list.
            result.cursor = null;
            result.extra = contacts;
            QLog.v(TAG, "doRequery() " + (System.currentTimeMillis() - start));
        }

        @Override
        protected void applyResult(RequeryTaskResult result) {
            super.applyResult(result);
            contacts = (ArrayList<ContactPresentation>) result.extra;
            // Lets the image handler refresh avatars for the new list.
            imageListUpdateHandler.onListViewUpdate();
        }


        private ContactsBitmapSearcher getBitmapSearcher() {
            if (bitmapSearcher == null) {
                bitmapSearcher = new ContactsBitmapSearcher();
            }
            return bitmapSearcher;
        }

        @Override
        protected RequeryTaskResult createRequeryTaskResult() {
            RequeryTaskResult result = super.createRequeryTaskResult();
            // A new result starts with an empty list, so extra holds a list even before doRequery
            // fills it.
            result.extra = new ArrayList<ContactPresentation>();
            return result;
        }

        @Override
        public void onDestroy() {
            // The superclass shuts down first and the bitmap searcher after it, the reverse of
            // CallLogAdapter.onDestroy.
            super.onDestroy();
            if (bitmapSearcher != null) {
                bitmapSearcher.onDestroy();
            }
        }
    }
}
