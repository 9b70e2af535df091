/*
 * Keeps the device contact book in step with a contacts web service through a resumable state
 * machine that performSync(Account) runs on a sync thread. Each run reads phone and email rows,
 * uploads them through WebContacts and gets back the matched users, then writes raw contacts for
 * this account, linked to the local contacts by IM rows and aggregation exceptions. Intermediate
 * results live in pStore between states, so a paused run can continue where it stopped, and a hash
 * of the phone list lets an unchanged contact book skip the server unless an update is forced.
 * Other threads steer the machine with triggerActionFromExtern, which stores an action and
 * interrupts the sync thread; the resulting InterruptedException makes the loop read that action
 * and pass it to getNextState. Progress flows from setProgress through a Handler into broadcasts.
 */
package com.obnetra.android.contacts;

import static com.obnetra.android.utilities.CollectionUtils.array;
import static com.obnetra.android.utilities.CollectionUtils.mapCursor;
import static com.obnetra.android.utilities.CollectionUtils.newList;
import static com.obnetra.android.utilities.CollectionUtils.newSet;
import static com.obnetra.android.utilities.CursorUtils.where;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.obnetra.android.network.contacts.IdPhonePair;
import com.obnetra.android.network.contacts.QikContact;
import com.obnetra.android.network.contacts.QikContactListMeta;
import com.obnetra.android.network.contacts.QikUser;
import com.obnetra.android.network.contacts.WebContacts;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CollectionUtils.Filter;
import com.obnetra.android.utilities.CollectionUtils.Function;
import com.obnetra.android.utilities.CollectionUtils.Pair;
import com.obnetra.android.utilities.CollectionUtils.Procedure;
import com.obnetra.android.utilities.CollectionUtils.StringPair;
import com.obnetra.android.utilities.NumberUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class ContactsSynchronizer implements QikContactsConstants {
	private static final String TAG = "ContactsSync";
	
	/**
	 * Schedules a platform sync for the first account of the app's account type, passing no
	 * authority and empty extras; without such an account it does nothing.
	 */
	public static void performSync(Context context) {
		final AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
		final Account[] accounts = accountManager.getAccountsByType(QikUtil.getAccountType());
		if (accounts.length > 0) {
			ContentResolver.requestSync(accounts[0], null, new Bundle());
		}
	}
	
	/**
	 * Batch size: processWritingContactBook applies the pending operations whenever the contact
	 * index is a multiple of this value, e.g. at indices 0, 20 and 40 for a 45-contact list, plus
	 * once after the loop.
	 */
	private static final int MAX_CONTACTS_OPS = 20;
	/**
	 * Cache from data row id to raw contact id, filled on first use by getIdsRaw and returned as
	 * is by later calls on this instance.
	 */
	private Map<String, String> idsRaw = null;
	
    /**
     * Turns one row of getContactsCursor into a typed pair; the indices follow that method's
     * projection (0 data id, 1 phone/email/username value, 4 MIME type, 5 DATA6). Nulls become
     * empty strings so the equals checks cannot throw. Phone wins over email, which wins over the
     * custom protocol; a row matching none gives null.
     */
    private static final Function<Cursor, IdPhonePair> extractIdAndPhone = new Function<Cursor, IdPhonePair>() {

		public IdPhonePair apply(Cursor c) {
			// Yields once per row so a long cursor walk lets other threads run.
			Thread.yield();
			final String id = c.isNull(0) ? "" : c.getString(0);
			final String phone = c.isNull(1) ? "" : c.getString(1);
			final String mimetype = c.isNull(4) ? "" : c.getString(4);
		    final String protocol = c.isNull(5) ? "" : c.getString(5);
			
			IdPhonePair result = null;
			if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
				result = IdPhonePair.createPhoneNumber(id, phone);
				
			} else if (mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
				result = IdPhonePair.createEmail(id, phone);
				
			} else if (protocol.equals("com.obnetra.android.protocol")) {
				// Column 5 is DATA6, where prepareAddContactOperation writes the custom protocol
				// through Im.CUSTOM_PROTOCOL, so these are the IM rows this class creates, and
				// column 1 holds the username written as Im.DATA1.
				result = IdPhonePair.createUserName(id, phone);
			}
			return result;
		}
    };
    
    /**
     * Pairs column 0 (data id) with column 6 (RAW_CONTACT_ID); getIdsRaw turns these into the map
     * that processWritingContactBook uses to find the local raw contact behind a resolved client
     * id.
     */
    private static final Function<Cursor, StringPair> extractIdAndRaw = new Function<Cursor, StringPair>() {
        public StringPair apply(Cursor c) {
            Thread.yield();
            final String id = c.isNull(0) ? "" : c.getString(0);
            final String rawId = c.isNull(6) ? "" : c.getString(6);
            return new StringPair(id, rawId);
        }
    };
    
    /**
     * Keeps the first pair for each phone or email value and drops later ones, preserving order:
     * [(1,"555"),(2,"555"),(3,"a@b")] becomes [(1,"555"),(3,"a@b")], so a number shared by two
     * contacts is uploaded once.
     */
    private static final Filter<IdPhonePair> removeDuplicatePhones = new Filter<IdPhonePair>() {
        public List<IdPhonePair> apply(List<IdPhonePair> idPhones) {
            final Set<String> phones = newSet();
            final List<IdPhonePair> result = newList();
            for (final IdPhonePair idPhone : idPhones) {
                final String phone = idPhone.second();
                if (!phones.contains(phone)) {
                    result.add(idPhone);
                    phones.add(phone);
                }
            }
            return result;
        }
    };

	/**
	 * Turns progress messages into broadcasts; null when no broadcast action name was given, in
	 * which case postProgress only logs an error.
	 */
	private final Handler syncThreadReporter;
	/**
	 * Receives the usernames of contacts the user deleted on the device, see dropDeletedContacts.
	 */
	private final ISynchronizationConfig syncConfig;
	protected ContentResolver contentResolver;
	
    ///////////////////////////////
    // sync queue
    /////////////////////////////// 
	public static class ContactsSyncSimpleActionQueue {
		// writes from 'interupted' thread, reads from SyncThread 

		private volatile SyncAction pActionExternWriteOnly = null;
		/**
		 * Bumped by the triggering thread on every trigger; the sync thread compares it with
		 * pMagicInternWriteOnly to tell whether a new action arrived since its last read. The
		 * action field is written before this volatile increment, so a reader that sees the new
		 * count also sees that action.
		 */
		private volatile int pMagicExternWriteOnly = 0;
		/**
		 * Last counter value consumed by the sync thread; only that thread touches it, so it needs
		 * no volatile.
		 */
		private int pMagicInternWriteOnly = 0;

		/**
		 * Thread to interrupt when an action arrives; with null the action is only stored and is
		 * read at the next interrupt the sync loop catches.
		 */
		private Thread syncThread = null;

		public ContactsSyncSimpleActionQueue(Thread stateMachineThread) {
			syncThread = stateMachineThread;
		}

		/**
		 * Stores the action, bumps the counter and interrupts the sync thread, whose sleep or
		 * interrupt check then throws InterruptedException so that performSync reads the action.
		 * Only the latest action is kept: two triggers before one read leave just the second.
		 */
		public void triggerActionFromExtern(SyncAction syncAction) {
			final Thread curThread = Thread.currentThread();
			assert (!curThread.equals(syncThread));

			pActionExternWriteOnly = syncAction;
			pMagicExternWriteOnly++;

			if (syncThread != null) {
				syncThread.interrupt();
			}
		}

		/**
		 * Called by performSync after an InterruptedException. If the counter moved since the last
		 * read it returns the stored action and records the count; an interrupt with no new
		 * trigger yields CSA_STOP, which getNextState maps to CSS_WAITING_FOR_START.
		 */
		public SyncAction getActionFromExtern() {
			final Thread curThread = Thread.currentThread();
			assert (curThread.equals(syncThread));
			SyncAction result;
			// get from extern only if interupted
			if (pMagicInternWriteOnly != pMagicExternWriteOnly) {
				pMagicInternWriteOnly = pMagicExternWriteOnly;
				result = pActionExternWriteOnly;
			} else {
				result = SyncAction.CSA_STOP;
			}
			return result;
		}
	}

	/**
	 * curThread must be the thread that will run performSync(Account), since the action queue
	 * interrupts it to deliver actions.
	 */
	public ContactsSynchronizer(Context context, ISynchronizationConfig syncConfig,Thread curThread, final String syncThreadReporterObjectName) {
		contentResolver = context.getContentResolver();
		this.syncConfig = syncConfig;
		
		if (syncThreadReporterObjectName != null) {
            // The no-argument Handler binds to the Looper of the thread running this constructor,
            // so progress messages are turned into broadcasts on that thread, not on the sync
            // thread.
            this.syncThreadReporter = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Intent ccspMsg = new Intent(syncThreadReporterObjectName);
                    ccspMsg.putExtra("progress", msg.arg1);
                    ccspMsg.putExtra("progressPerState", msg.arg2);
                    // Completion (overall progress 100) is sent sticky so a receiver registering
                    // after the sync ended still gets the final value; other updates are ordinary
                    // broadcasts.
                    if (msg.arg1 == 100) {
                        context.sendStickyBroadcast(ccspMsg);
                    } else {
                        context.sendBroadcast(ccspMsg);
                    }
                }
            };
		} else {
            this.syncThreadReporter = null;
		}

        // Field initializers run before the constructor body, so this assignment replaces the null
        // from the stateMachineQueue declaration below.
        this.stateMachineQueue = new ContactsSyncSimpleActionQueue(curThread);
	}

	// scm & sync member start
	ContactsSyncSimpleActionQueue stateMachineQueue = null;
	
	/**
	 * Holds intermediate results between states and runs under the keys .readingACDB (phone list),
	 * .requestingSrv (resolved contacts), .writingACDB (resume index) and .pause (saved state
	 * pair).
	 */
	protected PersistentStore pStore = new PersistentStore();

	/**
	 * Progress within the current state; callers pass values from 0 to 100.
	 */
	private int pProgressPerState = 0;
	/**
	 * Overall progress last computed by setProgress; the next field holds the value last broadcast
	 * and only changes when a broadcast goes out, so small steps add up until the gap exceeds
	 * BROADCAST_MIN_PROGRESS_CHANGE.
	 */
	private int pProgressOverall = 0;
	private int pProgressOverallBroadcasted = 0;
	/**
	 * Current state, and the state CSA_CONTINUE returns to after a pause; performSync restores
	 * both from .pause.
	 */
	private SyncState pState = SyncState.CSS_INITIAL;
	private SyncState pOldState = SyncState.CSS_INITIAL;
	/**
	 * Account used by the states, set by performSync and looked up lazily by getAccount.
	 */
	private Account pAccount = null;

	/**
	 * A change must exceed this value to broadcast: after broadcasting 40, a new value of 41 is
	 * held back and 42 is sent.
	 */
	public int BROADCAST_MIN_PROGRESS_CHANGE = 1;

	/**
	 * When set, processServerContactsMatch contacts the server even with an unchanged hash and
	 * ignores stored resolved contacts.
	 */
	private boolean pForceUpdate = false;

	/**
	 * MEMORY USAGE!!! this hashset is filled in getLocalContacts and cleared
	 * in processFinalState
	 */
	private final Collection<String> localContacts = new HashSet<String>();

	// scm & sync member end

	public void triggerActionFromExtern(SyncAction syncAction) {
		// Safe to call from any thread but the sync thread, which the queue interrupts.
		assert (stateMachineQueue != null);
		stateMachineQueue.triggerActionFromExtern(syncAction);
	}

	public void setForceUpdate(boolean force) {
		pForceUpdate = force;
	}

	public boolean getForceUpdate() {
		return pForceUpdate;
	}

	// scm & sync implementation
	private SyncState getNextState(SyncAction action, SyncState state) {
		// PAUSE and STOP apply in any state: PAUSE records the current state in pOldState for a
		// later CSA_CONTINUE, STOP goes to CSS_WAITING_FOR_START, and a null action yields null.
		// Other actions go through the table below, where GOTO_NEXT walks READING_ACDB,
		// REQUESTING_SRV, WRITING_ACDB, FINISHING, WAITING_FOR_START and CONTINUE mostly keeps the
		// state.
		SyncState currState = (state == null ? SyncState.CSS_INITIAL : state);
		
		SyncState result = null;

		if (action == null) {
			result = null;
		} else if (action.equals(SyncAction.CSA_PAUSE)) {
			pOldState = currState;
			result = SyncState.CSS_WAITING_FOR_RESUME;
		} else if (action.equals(SyncAction.CSA_STOP)) {
			result = SyncState.CSS_WAITING_FOR_START;
		} else {

			result = currState;
			boolean badTransition = false;
			switch (currState) {
			case CSS_INITIAL:
				switch (action) {
				case CSA_START: {
					result = SyncState.CSS_READING_ACDB;
					break;
				}
				// CSA_CONTINUE falls through to the GOTO_NEXT case, so both leave CSS_INITIAL
				// unchanged; only CSA_START begins reading.
				case CSA_CONTINUE: {
				}
				case CSA_GOTO_NEXT: {
					break;
				}
				default: {
					badTransition = true;
					break;
				}
				}
				break;
			case CSS_WAITING_FOR_START:
				switch (action) {
				// CSA_START falls through, so START and GOTO_NEXT both begin a new read.
				case CSA_START: {
				}
				case CSA_GOTO_NEXT: {
					result = SyncState.CSS_READING_ACDB;
					break;
				}
				case CSA_CONTINUE: {
					break;
				}
				default: {
					badTransition = true;
					break;
				}
				}
				break;
			case CSS_READING_ACDB:
				switch (action) {
				// CONTINUE falls into START's empty case, so both keep reading; the default label
				// sits above GOTO_NEXT but still takes only actions without their own case.
				case CSA_CONTINUE: {
				}
				case CSA_START: {
					break;
				}
				default: {
					badTransition = true;
					break;
				}
				case CSA_GOTO_NEXT:
					result = SyncState.CSS_REQUESTING_SRV;
					break;
				}
				break;
			case CSS_WAITING_FOR_RESUME:
				switch (action) {
				case CSA_START: {
					result = SyncState.CSS_READING_ACDB;
					break;
				}
				case CSA_CONTINUE: {
					// Returns to the state recorded when CSA_PAUSE arrived, or the one performSync
					// restored from .pause.
					result = pOldState;
					break;
				}
				case CSA_GOTO_NEXT: {
					break;
				}
				default: {
					badTransition = true;
					break;
				}
				}
				break;
			case CSS_REQUESTING_SRV:
				switch (action) {
				case CSA_START: {
					result = SyncState.CSS_READING_ACDB;
					break;
				}
				default: {
					badTransition = true;
					break;
				}
				case CSA_CONTINUE: {
					break;
				}
				case CSA_GOTO_NEXT: {
					result = SyncState.CSS_WRITING_ACDB;
					break;
				}
				}
				break;
			case CSS_WRITING_ACDB:
				switch (action) {
				case CSA_START: {
					result = SyncState.CSS_READING_ACDB;
					break;
				}
				case CSA_CONTINUE: {
					break; // do nothing
				}
				case CSA_GOTO_NEXT: {
					result = SyncState.CSS_FINISHING;
					break;
				}
				default:
					badTransition = true;
					break;
				}
				break;
			case CSS_FINISHING:
				switch (action) {
				case CSA_START: {
					result = SyncState.CSS_READING_ACDB;
					break;
				}
				case CSA_CONTINUE: {
					break; // do nothing
				}
				// Finishing moves to waiting for start, whose handler clears the store and returns
				// false, which ends the performSync loop.
				case CSA_GOTO_NEXT: {
					result = SyncState.CSS_WAITING_FOR_START;
					break;
				}
				default: {
					badTransition = true;
					break;
				}
				}
				break;
			default:
				badTransition = true;
				break;
			}
			// junit's Assert.assertTrue(false) throws AssertionFailedError, an Error that
			// performSync does not catch, so an unhandled transition leaves the sync loop by
			// exception.
			if (badTransition) {
				QLog.d(TAG, "ContactsSyncStateMachine: "
						+ "unhandled x-mission in StateMachine" + " \n"
						+ "\t currState[" + currState + "]" + " \n"
						+ "\t newAction[" + action + "] ");
				Assert.assertTrue("unhandled x-mission in StateMachine", false);
			}
		}
		return result;
	}

	/**
	 * Records the per-state progress, derives overall progress and posts it when it moved by more
	 * than BROADCAST_MIN_PROGRESS_CHANGE or when forced. With progress 100 in CSS_FINISHING the
	 * formula gives 100 for any ordinal f, since (f*100+100)/(f+1) = 100.
	 */
	public void setProgress(int progress, boolean forceBroadcast) {
		//FIXME: maybe there's going to be a problem during setProgress(100)
		//before CSS_FINISHING state is set up
		int newProgressOverall = 100;
    	// States ordered after CSS_FINISHING keep the 100 set above.
    	if (pState.ordinal() <= SyncState.CSS_FINISHING.ordinal()){
    		//progress bar should be divided, based on certain procent, for the first state
    		//to represent the sync's general progress, not just general.
    		int allStates = SyncState.CSS_FINISHING.ordinal()+1;
    		// Each state up to CSS_FINISHING gets an equal slice of 0..100, and the per-state
    		// progress fills the current slice. With CSS_FINISHING at ordinal 3 there are 4
    		// slices, so state ordinal 2 at progress 50 gives (200 + 50) / 4 = 62.
    		newProgressOverall = (pState.ordinal() * 100 + progress) / allStates;
    	} 
		// Compared with the last broadcast value rather than the last computed one, so a run of
		// 1-point steps still broadcasts once the total gap reaches 2.
		boolean needBCast = (Math.abs(pProgressOverallBroadcasted - newProgressOverall) > BROADCAST_MIN_PROGRESS_CHANGE);

		pProgressPerState = progress;
		pProgressOverall = newProgressOverall;
		if (needBCast || forceBroadcast) {
			pProgressOverallBroadcasted = newProgressOverall;
			postProgress();
		}
		QLog.d(TAG, "setProgress: perItemProgress = " + progress + ", pState = " + pState + ", overallProgress = " + pProgressOverall + ", needBCast = " + needBCast + ", forceBCast = " + forceBroadcast);
	}

	private void postProgress() {
		if (syncThreadReporter != null) {
			// what is 1, arg1 the overall and arg2 the per-state progress, obj the state; the
			// constructor's handler reads only arg1 and arg2.
			syncThreadReporter.sendMessage(syncThreadReporter.obtainMessage(1, pProgressOverall, pProgressPerState, pState));
		} else {
			QLog.e(TAG, "syncThreadReporter is null!!!");
		}
	}
	
	public int getProgressOverall() {
		QLog.d(TAG, "Contacts sync getProgress: " + pProgressOverall);
		return pProgressOverall;
	}

    public int getProgress() {
        QLog.d(TAG, "Contacts sync getProgress: " + pProgressPerState);
        return pProgressPerState;
    }

	public void setState(SyncState state) {
		// Enters the state with per-state progress 0.
		setState(state, 0);
	}

	/**
	 * Important for state machine so. important members MUST START WITH
	 * p... (like: pState, pForceUpdate ...)
	 */
	public void setState(SyncState newState, int progress) {
		// Setting the current state again has no effect at all, not even a progress post.
		if (!newState.equals(pState)) {
			// for safety
			if (!SyncState.CSS_FINISHING.equals(newState)) {
				// Leaving the pause state resets the stored pair to CSS_INITIAL twice, which
				// performSync reads as a fresh start.
				if (SyncState.CSS_WAITING_FOR_RESUME.equals(pState)) {
					final Pair<Integer, Integer> salto = new Pair<Integer, Integer>(
							SyncState.CSS_INITIAL.ordinal(),
							SyncState.CSS_INITIAL.ordinal());
					pStore.setParameter(".pause", salto);
				} else if (SyncState.CSS_WAITING_FOR_RESUME.equals(newState)) {
					// Entering the pause state stores it together with the state to resume, which
					// getNextState put in pOldState just before.
					final Pair<Integer, Integer> salto = new Pair<Integer, Integer>(
							newState.ordinal(), pOldState.ordinal());
					pStore.setParameter(".pause", salto);
				}
			}
			QLog.w(TAG, "Going to " + SyncState.class.getSimpleName() + "#"
					+ newState.name());
			pState = newState;

			// set progress
			setProgress(progress, true);

			// Posts the same values a second time after the forced broadcast in setProgress.
			postProgress();
		}
	}

    protected Map<String, String> getIdsRaw()
    {
        return getIdsRaw(null);
    }

	/**
	 * Builds idsRaw on the first call only; later calls return the cached map even if another
	 * cursor is passed. A cursor the caller passes stays open; only a cursor opened here is
	 * closed.
	 */
	private Map<String, String> getIdsRaw(Cursor c) {
        if (idsRaw == null) {
            final boolean createCursor = (c == null);
            try {
                if (createCursor) c = getContactsCursor(contentResolver);
                idsRaw = CollectionUtils.toMap(mapCursor(extractIdAndRaw).apply(c));
            } finally {
                if (c != null && createCursor) {
                    c.close();
                }
            }
        }
        return idsRaw;
	}
		private void setAccount(Account newAccount) {
		pAccount = newAccount;
	}

	/**
	 * Falls back to the account manager's account when performSync set none.
	 */
	private Account getAccount() {
		if (pAccount == null) {
			pAccount = AuthUtil.getAccountManager().getQikAccount();
		}
		return pAccount;
	}

	/**
	 * Reads rows through getContactsCursor, converts and de-duplicates them; the list is fully
	 * built before the finally closes the cursor.
	 */
	public List<IdPhonePair> getPhonesFromACDB() {
		Cursor c = null;
		try {
			QLog.i(TAG, "Quering contacts DB for phones/emails...");
			c = getContactsCursor(contentResolver);
			QLog.d(TAG, "Query is successful. There are "
					+ c.getCount() + " phones/emails in the DB");
			QLog.i(TAG, "Creating map of DataIds and phone numbers...");
			return mapCursor(extractIdAndPhone).then(removeDuplicatePhones).apply(c);
		} finally {
			if (c != null) c.close();
		}
	}

	protected boolean processReadingContactBook() throws InterruptedException, AccountLoggedOutException {
		// First working state: removes contacts the user deleted, loads this account's usernames
		// into localContacts, then saves the phone/email list as .readingACDB for the next two
		// states, which query again only when it is missing. Progress 20, 40, 60, 80 and 100 marks
		// each step, and the interrupt checks between steps let a pause or stop arrive. Always
		// returns true, so the machine moves on to the server request.
		setProgress(20, false);
		
        SyncUtil.checkForInterrupts();
		
		final Account account = getAccount();
		QLog.d(TAG, "Contacts synchronization has started. Account = " + account.toString());
		
		QLog.i(TAG, "Dropping deleted contacts...");
		dropDeletedContacts(account);
                
        SyncUtil.checkForInterrupts();
		
		setProgress(40, false);
		
		getLocalContacts(account);

		SyncUtil.checkForInterrupts();
		
		setProgress(60, false);
		final List<IdPhonePair> phones = getPhonesFromACDB();
		
		QLog.v(TAG, "processReadingContactBook: reading phones from contact book: "+(phones == null ? "NULL" : phones.size()));                //Log
		
		final boolean result = true;
		
		setProgress(80, false);
		// writing data to persistent store 
		pStore.clearCache();
		if (phones != null) {
			pStore.setParameter(".readingACDB", phones);
			QLog.v(TAG, "processReadingContactBook: saving phones: "+phones.size());                //Log
		}
		setProgress(100, false);
		return result;
	}
 
	/**
	 * @return success Indicates the success of synchronization step
	 */
	protected boolean processServerContactsMatch() throws InterruptedException, AccountLoggedOutException {
		// Uploads the phone list and fetches the resolved contacts into .requestingSrv. Stored
		// results without force are reused (a resumed run); a changed hash or force contacts the
		// server; an unchanged hash skips the server and stores nothing, so the writing step finds
		// no .requestingSrv and returns early. A false result makes performSync finish the run.
		QLog.d(TAG, "processServerContactsMatch()");
		boolean success = false;
        SyncUtil.checkForInterrupts();
		
		@SuppressWarnings("unchecked") // phones & contacts saved by processReadingContactBook() and processServerContactsMatch() respectively
		List<IdPhonePair> phones = (List<IdPhonePair>)pStore.getParameter(".readingACDB");
		QLog.v(TAG, "processServerContactsMatch: restoring saved phones: "+(phones == null ? "NULL" : phones.size()));                //Log
		if (phones == null) {
			phones = getPhonesFromACDB();
		}
		
		// expensive! Should cache......
		final Map<String, String> idsMail = CollectionUtils.toMap(phones);
		
		@SuppressWarnings("unchecked")
		List<QikContact> resolvedContacts = (ArrayList<QikContact>)pStore.getParameter(".requestingSrv"); 
		QLog.v(TAG, "processServerContactsMatch: restoring saved resolvedContacts: "+(resolvedContacts == null ? "NULL" : resolvedContacts.size()));                //Log
		
		QLog.i(TAG, "Calculating the hash code...");
		// The hash covers the map of data id to phone or email and is compared with the one saved
		// after the last write.
		int newHash = mapHash(idsMail);
		QLog.i(TAG, "New hash code = " + newHash);
		
		int savedHash = QikUtil.getContactsHash();
		QLog.i(TAG, "Old hash code = " + savedHash);
		
        SyncUtil.checkForInterrupts();
		
		if (resolvedContacts != null && pForceUpdate == false) {
			QLog.d(TAG, "\tFollowing contacts have already been in the pers. store: ");
			QLog.v(TAG, "\t\t# \t| user.username \t| user.id \t| clientId(phone/email/qik record id)");
			int cnt=0;
			for (QikContact qc: resolvedContacts) {
				cnt++;
				QLog.v(TAG, "\t\t"+cnt+" "
						+"\t| "+qc.user.username
						+" \t| "+qc.user.id
						+" \t| "+qc.clientId);
			}
			success = true;
		} else if (newHash != savedHash || pForceUpdate == true) {
			QLog.i(TAG, "Hash code has changed, perfoming sync... (force = " + pForceUpdate + ")");
			try {
				QLog.d(TAG, "Synchronization has started");
				final WebContacts dapi = new WebContacts(Web.contacts());
				
				setProgress(20, false);
				SyncUtil.checkForInterrupts();
				
				final QikContactListMeta line = QikContactListMeta.createEmpty();
				
				if (dapi.index(line)) {
					// The new list id is the server's version plus one: version "7" gives 8, and
					// the fallback -1 becomes 0.
					int clSavedId = NumberUtils.toInt(line.version, -1);
					QLog.i(TAG, "\tWeb Contact List id = " + clSavedId);
					
					clSavedId++;
					
					QLog.i(TAG, "\tNew Web Contact List id = " + clSavedId);
					QLog.i(TAG, "\tSending contacts to server...");
					setProgress(40, false);
					final int ret = dapi.create(clSavedId, phones, line);
					setProgress(50, false);
					
					// For a non-zero result from create, 503 ends the run with the store cleared;
					// any other code re-reads the list meta, and the run ends only if that fails.
					if (ret != 0) {
					  QLog.d(TAG, "\tWeb Contact List wasn't updated or no meta was returned ret="+ ret);	
					  if (HttpURLConnection.HTTP_UNAVAILABLE == ret) {
						  QLog.i(TAG, "\tServer not ready, stop synchronization");
						  pStore.clearCache();
						  return success;
					  } else if (!dapi.index(line)){
						  QLog.i(TAG, "\tWeb Contact List not found, stop synchronization");
						  return success;
					  }
				    }
                    SyncUtil.checkForInterrupts();

                    QLog.i(TAG, "\tGetting resolved contacts...");
                    setProgress(60, false);
                    // Each resolved contact carries the client id sent with its phone, the data id
                    // that processWritingContactBook uses to find the phone and the local raw
                    // contact.
                    resolvedContacts = dapi.show(line.id);
                    setProgress(85, false);
					
					QLog.d(TAG, "\tFollowing contacts have been resolved:");
					for(QikContact qc:resolvedContacts){
						QLog.v(TAG, "\t\t"+qc.user.username+" : "+qc.user.id+" : " + qc.clientId);
					}
					setProgress(95, false);
					pStore.setParameter(".requestingSrv", resolvedContacts);
					setProgress(100, false);
					success = true;
				} else {
					QLog.i(TAG, "\tWeb Contact List not found");
				}
			} catch (IOException e) {
				// Nothing is stored on a network failure, so the next attempt requests the server
				// again.
				QLog.e(TAG, "Contacts Synchronization failed", e);
			}
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * @return success Indicates the success of synchronization step
	 */
	protected boolean processWritingContactBook() throws InterruptedException, AccountLoggedOutException {
		// Applies the resolved contacts: deletes this account's contacts the server no longer
		// resolves, updates matched ones and inserts new ones in batches, then stores statuses and
		// a new contacts hash. .writingACDB holds the index of the last committed contact, and the
		// deletion pass runs only when starting at 0. Returns false only when a batch fails to
		// apply.
		QLog.d(TAG, "processWritingContactBook()");
		boolean success = true;
				
        SyncUtil.checkForInterrupts();
		
		final Account account = getAccount();
		
		@SuppressWarnings("unchecked") // phones & contacts saved by processReadingContactBook() and processServerContactsMatch() respectively
		List<IdPhonePair> phones = (List<IdPhonePair>)pStore.getParameter(".readingACDB");
		QLog.v(TAG, "processWritingContactBook: restoring saved phones: "+(phones == null ? "NULL" : phones.size()));                //Log
		if (phones == null) {
			phones = getPhonesFromACDB();
		}
		final Map<String, String> clientIdPhones = CollectionUtils.toMap(phones);
		
		@SuppressWarnings("unchecked")
		List<QikContact> resolvedContacts = (ArrayList<QikContact>)pStore.getParameter(".requestingSrv"); 
		QLog.v(TAG, "processWritingContactBook: restoring saved resolvedContacts: "+(resolvedContacts == null ? "NULL" : resolvedContacts.size()));                //Log
		// With no stored server result, as after an unchanged hash, the store is cleared and the
		// step counts as done.
		if (resolvedContacts == null) {
			QLog.e(TAG, "Seems that State Machine or pStore have failed - resolvedContacts is null");
			pStore.clearCache();
			return success;
		} else if (resolvedContacts.isEmpty()) {
			return success;
		} else {
			final Integer savedIndex = (Integer)pStore.getParameter(".writingACDB"); 
			// Resume position; 0 on a fresh write.
			final int index = (savedIndex == null ? 0 : savedIndex.intValue());
			QLog.v(TAG, "processWritingContactBook: restoring saved index: "+index);
			
			QLog.v(TAG, "\tFollowing contacts are already in the phone:");
			StringUtils.print(TAG, "\t\t", this.localContacts);
			
			boolean isEdited = false;
			Set<String> serverUsers = newSet();
            
			QLog.i(TAG, "\tProcessing resolved contacts...");

            /**
             * Local Qik contacts that are not among the resolved contacts
             * are deleted from the contacts storage.
             */
            if (index == 0) {
                // counter * 50 / count maps the deletion pass onto progress 0 to 50; the division
                // only runs inside the loop, where count is at least 1.
                int counter = 0;
                final int count = this.localContacts.size();
                Set<String> usernames = newSet();
                for (QikContact qc : resolvedContacts)
                {
                    final QikUser user = qc.user;
                    if (user != null)
                    {
                        final String qikName = user.username;
                        if (qikName != null)
                        {
                            // Lower-cased to match localContacts, which getLocalContacts also
                            // lower-cases.
                            usernames.add(qikName.toLowerCase());
                        }
                    }
                }
                for (final String l : this.localContacts) {
                    ++counter;
                    setProgress(counter * 50 / count, false);
                    
                    if (!usernames.contains(l)) {
                        // Deletes every raw contact of this account whose SYNC1 username the
                        // server no longer resolves.
                        contentResolver.delete(RawContacts.CONTENT_URI, where(RawContacts.SYNC1).eq(l)
                            .and(RawContacts.ACCOUNT_TYPE).eq(account.type).and(RawContacts.ACCOUNT_NAME)
                            .eq(account.name).toString(), null);
                        
                        QLog.d(TAG, String.format("Qik (%s) user's records were deleted", l));
                        SyncUtil.checkForInterrupts();
                    }
                }
            }
			final int max = resolvedContacts.size();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(MAX_CONTACTS_OPS);
			final Map<String, String> rawIds = getIdsRaw();
			for (int i = 0; i < max; i++) {
				final QikContact qc = resolvedContacts.get(i);
				// Ids are collected for every resolved user, including those before the resume
				// index, so setStatuses gets the full set.
				serverUsers.add(qc.user.id);
				final String qikUserName = (qc.user.username != null ? qc.user.username.toLowerCase() : null);
				// Contacts before the resume index were committed in an earlier attempt and are
				// skipped.
				if (i >= index) {
					// A username already present only gets its web id and thumbnail refreshed;
					// adding a new name to localContacts after its insert turns a repeat of that
					// name later in the list into an update.
					if (this.localContacts.contains(qikUserName)) {
						prepareUpdateWebId(ops, account, qikUserName, qc.user.id, qc.user.thumbnailUrl);
					} else {
						final String clientId = qc.clientId;
						final String phone = clientIdPhones.get(clientId);
                        prepareAddContactOperation(ops, account, rawIds.get(clientId), qikUserName, qc.user.thumbnailUrl, phone, qc.user.id);

						this.localContacts.add(qikUserName);
						isEdited = true;
					}
					
					QLog.d(TAG, "Contacts add progress: " + (i + 1) + " / " + max);
					// Second half of the progress range: for max 10, i from 0 to 9 gives 50 to 95.
					setProgress(i * 50 / max + 50, false);
					// Commits when i is a multiple of MAX_CONTACTS_OPS and then saves i as the
					// resume index; a resumed run restarts at i, so contact i is processed again.
					final boolean doCommit = (i % MAX_CONTACTS_OPS == 0);
					if (doCommit) {
						final String commitError = processPreparedOperations(ops);
						if (commitError != null && commitError.length() > 0) {
							return false;
						}
						pStore.setParameter(".writingACDB", i);
					}
					
                    SyncUtil.checkForInterrupts();
				}
			}
            
            // Commits what is left after the last batch; setting the index to the list size makes
            // a resumed attempt skip every contact.
            final String finalError = processPreparedOperations(ops);
            if (finalError != null && finalError.length() > 0) {
                return false;
            }
            pStore.setParameter(".writingACDB", resolvedContacts.size());
            
            QLog.i(TAG, "\tSetting statuses for the contacts...");
            SyncUtil.getInstance().setStatuses(serverUsers);
			
			int newHash = 0;
			
			QLog.i(TAG, "\tCalculating and storing new hash...");

		
			// By default the hash is that of the uploaded phone list, which matches what the next
			// read produces when nothing was added.
			newHash = mapHash(clientIdPhones);
			// Inserts add IM rows that getContactsCursor also returns, so the hash is recomputed
			// from a fresh read through the same pipeline as getPhonesFromACDB; the next
			// processServerContactsMatch then sees an equal hash and skips the server unless the
			// book changed.
			if (isEdited) {
				final Map<String, String> map;
				Cursor c = null;
				try {
					c = getContactsCursor(contentResolver);
				    SyncUtil.checkForInterrupts();
					
					map = CollectionUtils.toMap(mapCursor(extractIdAndPhone).then(removeDuplicatePhones).apply(c));
					
					newHash = mapHash(map);
				} catch (InterruptedException e) {
					throw e;
				} finally {
					if (c != null) c.close();
				}
			} else {
				QLog.d(TAG, "\t\tNo contacts where added");
			}
		
			QikUtil.setContactsHash(newHash);
			QLog.i(TAG, "Synchronization has finished");
		}
		return success;
	}

	/**
	 * INITIAL state action
	 */
	protected boolean processFirstState() throws InterruptedException {
		// Returning false makes performSync finish; an interrupt during the sleep instead passes
		// the queued action, such as CSA_START, to getNextState.
		QLog.d(TAG, "processFirstState(), doing nothing");
		Thread.sleep(500);
		return false;
	}

	/**
	 * WAITING_START state action
	 */
	protected boolean processWaitingStart() throws InterruptedException {
		QLog.d(TAG, "processWaitingStart(), clearing cache");
		// Drops intermediate results; returning false ends the performSync loop.
		pStore.clearCache();
		return false;
	}

	/**
	 * WAITING_RESUME state action
	 */
	protected boolean processWaitingResume() throws InterruptedException {
		// Returning false ends the loop; the .pause pair stays stored, so the next run starts in
		// this state again.
		QLog.d(TAG, "processWaitingResume(), doing nothing");
		return false;
	}

	/**
	 * FINAL state action -- resources cleanup
	 */
	protected boolean processFinalState() {
		// Clears the username set and forces overall progress 100, which the handler sends as a
		// sticky broadcast. Returns true, so in the loop it leads on to CSS_WAITING_FOR_START.
		QLog.d(TAG, "processFinalState() -- clean up memory'");

		this.localContacts.clear();

		setProgress(100, true);

		return true;
	}

    /**
     * @return always true
     */
	boolean performSync(Account account) {
		// initial processing ...
		Pair<Integer, Integer> params = (Pair<Integer, Integer>) pStore
				.getParameter(".pause");
		// Without a stored .pause pair the machine starts at CSS_INITIAL; otherwise the pair's
		// ordinals give the current and resume states.
		if (params == null) {
			pState = SyncState.CSS_INITIAL;
			pOldState = SyncState.CSS_INITIAL;
		} else {
			pState = SyncState.values()[params.first().intValue()];
			pOldState = SyncState.values()[params.second().intValue()];
		}

		QLog.d(TAG, "read params for StateMachine: pState = " + pState
				+ ", oldState = " + pOldState);

		// internal fields initialization
		setAccount(account);

		boolean success = false;
		boolean stop = false;
		SyncAction currentAction = null;
		// Each pass runs the current state's handler, turns its result into an action, or reads an
		// external one after an interrupt, and moves on. A run started by CSA_START goes
		// READING_ACDB, REQUESTING_SRV, WRITING_ACDB, FINISHING, WAITING_FOR_START; that handler
		// returns false, so the loop forces CSS_FINISHING, runs processFinalState again and stops.
		do {
			try {
				SyncUtil.checkForInterrupts();

				switch (pState) {
				case CSS_INITIAL:
					success = processFirstState();
					break;
				case CSS_WAITING_FOR_START:
					success = processWaitingStart();
					break;
				case CSS_READING_ACDB:
					success = processReadingContactBook();
					break;
				case CSS_WAITING_FOR_RESUME:
					success = processWaitingResume();
					break;
				case CSS_REQUESTING_SRV:
					success = processServerContactsMatch();
					break;
				case CSS_WRITING_ACDB:
					success = processWritingContactBook();
					break;
				case CSS_FINISHING:
					success = processFinalState();
					break;
				default:
					Assert.assertTrue("setState: unknown state to process", false);
					QLog.d(TAG, "setState: unknown state to process: " + pState);
					success = false;
					break;
				}
				SyncUtil.checkForInterrupts();
				// A state handler that returns false, or a logged-out account, gives a null
				// action, and the loop then finishes and stops. CSS_INITIAL,
				// CSS_WAITING_FOR_START and CSS_WAITING_FOR_RESUME return false here, as does
				// CSS_WRITING_ACDB when a batch fails, and CSS_INITIAL returns false after a
				// 500 ms sleep.
				currentAction = (success) ? SyncAction.CSA_GOTO_NEXT : null;
			} catch (InterruptedException e) {
                // An interrupt with no new trigger gives CSA_STOP.
                currentAction = stateMachineQueue.getActionFromExtern();
			} catch (AccountLoggedOutException e) {
                // A logged-out account ends the run like a failed state.
                currentAction = null;
            }
			
			if (currentAction == null) {
				stop = true;
				// Overall progress is forced to 100 before the final handler runs.
				setState(SyncState.CSS_FINISHING, 100);
				success = processFinalState();
			} else {
				SyncState newState = getNextState(currentAction, pState);

				setState(newState);
			}
		} while (!stop);

		return true;
	}

	/**
	 * Queues an update of the web id (SYNC2) and thumbnail (SYNC3) on every raw contact of this
	 * account whose SYNC1 is the username; nothing is written until processPreparedOperations
	 * applies the list.
	 */
	private void prepareUpdateWebId(ArrayList<ContentProviderOperation> ops, Account account, String qikName, String webId, String thumbUrl) {
		QLog.d(TAG, "\t prepareUpdateWebId qikName=" + qikName + "; webId=" + webId);

        final String where = where(RawContacts.ACCOUNT_NAME).eq(account.name).and(
            RawContacts.ACCOUNT_TYPE).eq(account.type).and(RawContacts.SYNC1).eq(qikName).toString();

            ops.add(ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI)
                    .withSelection(where, null).withValue(RawContacts.SYNC2, webId)
                    .withValue(RawContacts.SYNC3, thumbUrl).build());
	}
	
	/**
	 * @param ops - ContentProviderOperation list to which resulting operation is to be added
	 * @param account - the user's Qik account
	 * @param qikName - String representation of user's Qik username
	 * @param phone - user's phone number or his Qik's email (source of synced contact information for this record)
	 * @param webId - server generated id for the record that will be added used in server's similar to phone book contacts API 
	 */
	protected void prepareAddContactOperation(ArrayList<ContentProviderOperation> ops, Account account, String localRawContactId, String qikName, String thumbnailUrl, String phone, String webId) {
		QLog.d(TAG, String.format("\t prepareAddContactOperation(account=%s, newcontact=%s, qikName=%s, phone=%s, webId=%s)", account.name, qikName, localRawContactId, phone, webId));
		
		// Position of the raw contact insert about to be added; the later operations refer back to
		// it, so applyBatch fills in the new raw contact id. It counts within the current ops
		// list, which processPreparedOperations clears after each batch.
		int backRefId = ops.size();

        // A null phone fails the junit assertion, which throws, so nothing is queued for this
        // contact.
        if (phone == null) {
            QLog.d(TAG, "prepareAddContactOperation() Error: phone is null ");
            Assert.assertTrue("prepareAddContactOperation() Error: phone is null", false);
        } else {
            // Create our RawContact
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
            builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
            builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
            builder.withValue(RawContacts.SYNC1, qikName);
            builder.withValue(RawContacts.SYNC2, webId);
            builder.withValue(RawContacts.SYNC3, thumbnailUrl);
            // Each added contact queues four operations: the raw contact, a phone or email row, an
            // IM row and an aggregation exception.
            ops.add(builder.build());
        
        	if (phone != null && phone.length() > 0) {
        		// Values containing @ become email rows, all others mobile phone rows.
        		boolean isEmail = phone.contains("@");
        		
        		// Create a phone or email Data record for our RawContact
        		builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        		builder.withValueBackReference(Data.RAW_CONTACT_ID, backRefId);
        		if (isEmail) {
        			builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        			builder.withValue(Email.DATA1, phone);
        		} else {
        			builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        			builder.withValue(Phone.DATA1, phone);
        			builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
        		}
        		ops.add(builder.build());
        	} else {
        		// TODO: handle properly
        		Assert.assertTrue(false);
        	}
        
        	// Create a Data record of custom type "Chat" which displays "Send chat" message
        	builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        	// The IM row carries the username and the custom protocol in DATA6, which
        	// getContactsCursor and extractIdAndPhone pick out on later reads.
        	builder.withValueBackReference(Phone.RAW_CONTACT_ID, backRefId);
        	builder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        	builder.withValue(Im.DATA1, qikName);
        	builder.withValue(Im.TYPE, Im.TYPE_OTHER);
        	builder.withValue(Im.LABEL, "Qik video chat");
        	builder.withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
        	builder.withValue(Im.CUSTOM_PROTOCOL, "com.obnetra.android.protocol");
        	ops.add(builder.build());

        	// Keep our new RawContact aggregated together with the local contact it was matched from
        	builder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI);
        	// KEEP_TOGETHER makes the contacts provider join the new raw contact with the local
        	// one it was matched from, so the user sees a single contact.
        	builder.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, backRefId);
        	// localRawContactId is the raw contact id of the local contact that was matched. It can
        	// be null when the client id is missing from the raw id map.
        	builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, localRawContactId);
        	builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        	ops.add(builder.build());
        }
	}

	/**
	 * See ContentProviderOperations implementation for details about this method possible outcomes
	 * @param ops - list of operations to be processed; it is cleared afterwards
	 * @return an empty string on success, otherwise a description of the failure
	 */
	protected String processPreparedOperations(ArrayList<ContentProviderOperation> ops) {
		// Applies the queued operations as one batch under the contacts authority. Any exception
		// becomes its toString as the error, and the finally clears the list on success, failure
		// and the empty case alike.
		QLog.d(TAG, "\t processPreparedOperations, list size = " + ops.size());
		try {
			// Apply insert operations
		    if (ops.size() == 0)
			    return "";
			  
			contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			QLog.d(TAG, "\t Something went wrong in processPreparedOperations(): ", e);
			return e.toString();
		} finally {
		    ops.clear();
		}
		return "";
	}
	
	protected void getLocalContacts(Account account) {
		// Rebuilt on each read to hold the lower-cased SYNC1 usernames of this account's raw
		// contacts.
		localContacts.clear();
		Cursor c = null;
		try {
			// The account filter is passed as URI query parameters rather than as a selection.
			Uri q = RawContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
					.build();
			c = contentResolver.query(
					q, 
					new String[]{RawContacts._ID, RawContacts.SYNC1},
					null,
					null,
					null);

			// No cursor or no rows leaves the set empty.
			if (c == null || !c.moveToFirst()) {
				return;
			}
	
			do {
				Thread.yield();
				final String qikName = c.getString(1);
	
				if (qikName != null) {
					localContacts.add(qikName.toLowerCase());
				}
			} while (c.moveToNext());
		} finally {
			if (c != null) c.close();
		}
	}

	private static int mapHash(Map<String, String> map) {
		// Hashes the entries concatenated key then value in the map's iteration order; {"12":
		// "555"} hashes the string "12555". The result is compared with the hash QikUtil saved
		// after the last write.
		final StringBuilder sb = new StringBuilder();
		for (final Map.Entry<String, String> e : map.entrySet()) {
			sb.append(e.getKey()).append(e.getValue());
		}
		return sb.toString().hashCode();
	}

	/**
	 * Queries data rows ordered by _ID: with contact sync enabled phone, email and custom-protocol
	 * rows, otherwise only the custom-protocol rows this class wrote. The projection order fixes
	 * the column indices used by extractIdAndPhone and extractIdAndRaw, and the caller must close
	 * the cursor.
	 */
	public static Cursor getContactsCursor(ContentResolver cr) {
		//WHERE mime=phone OR mime=email OR qikProtocol
		final String where = QikPreferences.isContactSyncEnabled()
				? where(Data.MIMETYPE).eq(Phone.CONTENT_ITEM_TYPE).or(Data.MIMETYPE).eq(Email.CONTENT_ITEM_TYPE).or(Data.DATA6).eq("com.obnetra.android.protocol").toString()
				: where(Data.DATA6).eq("com.obnetra.android.protocol").toString();
		
		return cr.query
				(Data.CONTENT_URI
				, array(Data._ID, Phone.DATA, Phone.TYPE, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA6, Data.RAW_CONTACT_ID, Data.LOOKUP_KEY)
				, where, null, Data._ID);

	}
	
    private void dropDeletedContacts(Account account)
    {
        // Finds this account's raw contacts the user deleted, which the provider keeps flagged
        // DELETED, and reports each SYNC1 username to syncConfig.
        final Cursor c = contentResolver.query(RawContacts.CONTENT_URI, array(RawContacts.SYNC1),
            where(RawContacts.DELETED).eq("1").and(RawContacts.ACCOUNT_NAME).eq(account.name)
                .and(RawContacts.ACCOUNT_TYPE).eq(account.type).toString(), null, null);

        CollectionUtils.doMap(new Procedure<Cursor>()
        {
            public void apply(Cursor cursor)
            {
                QikName qikName = QikName.fromString(cursor.getString(0));
                syncConfig.markAsDeleted(qikName);
            }
        }, c);

        // Deleting with CALLER_IS_SYNCADAPTER set to true removes the flagged rows for good
        // instead of only marking them again.
        final Uri deletedUri = RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        contentResolver.delete(deletedUri, where(RawContacts.DELETED).eq("1").and(
            RawContacts.ACCOUNT_NAME).eq(account.name).and(RawContacts.ACCOUNT_TYPE).eq(
            account.type).toString(), null);
    }
}
