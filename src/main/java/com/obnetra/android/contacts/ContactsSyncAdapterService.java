/*
 * Android service that hosts a sync adapter and drives one background ContactsSyncThread. The
 * static action helpers and the adapter's onPerformSync both send intents back to this service.
 * onStart maps each intent action to a SyncAction, and triggerSyncThread starts a thread when
 * needed and forwards the action to its synchronizer. When the config reports synchronization
 * unsupported, the service stops itself and handles nothing.
 */
package com.obnetra.android.contacts;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.obnetra.android.utilities.QLog;

public class ContactsSyncAdapterService extends Service {

	public static final String BROADCAST_SYNC = "com.obnetra.android.broadcastSync";
	
	private static final String ACTION_START_SYNC = "com.obnetra.android.startSync";
	private static final String ACTION_STOP_SYNC = "com.obnetra.android.stopSync";
	private static final String ACTION_CONTINUE_SYNC = "com.obnetra.android.continueSync";
	private static final String ACTION_PAUSE_SYNC = "com.obnetra.android.pauseSync";
	
	/**
	 * Read only for the start action; an absent extra means false.
	 */
	public static final String FORCE_UPDATE_KEY = "forceUpate";
	
	private ISynchronizationConfig config = new SynchronizationConfig();
	private SyncAdapterImpl syncAdapter = null;
	/**
	 * Replaced only after the previous thread has died, so at most one live thread exists per
	 * service instance.
	 */
	private ContactsSyncThread syncThread = null;

	@Override
	public void onCreate() {
		super.onCreate();
		syncAdapter = new SyncAdapterImpl(getApplicationContext());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// ensure that synchronization is supported on current device
		if (!config.isSynchronizationSupported()) {
			// NOTE: if a sync thread has already been started it keeps
			// working in the background
			stopSelf();
			return;
		}

		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			QLog.v("ContactsSync", this.getClass().getName() + ": intent ["+action+"] recieved");

			if (ACTION_START_SYNC.equals(action)) {
				boolean forceUpdate = intent.getBooleanExtra(FORCE_UPDATE_KEY, false);
				triggerSyncThread(SyncAction.CSA_START, forceUpdate);
			} 
			else if (ACTION_STOP_SYNC.equals(action)) {
				triggerSyncThread(SyncAction.CSA_STOP, false);
			} 
			else if (ACTION_CONTINUE_SYNC.equals(action)) {
				triggerSyncThread(SyncAction.CSA_CONTINUE, false);
			} 
			else if (ACTION_PAUSE_SYNC.equals(action)) {
				triggerSyncThread(SyncAction.CSA_PAUSE, false);
			} 
			else {
				QLog.e("ContactsSync", this.getClass().getName() + ": unhandled intent, add handler");
			}
		}
	}

	/**
	 * A new thread starts only when none is alive and the action is neither STOP nor PAUSE; the
	 * action then goes to whatever thread the field holds. For example, START with no live thread
	 * creates, starts and triggers a new one. PAUSE with no live thread creates none and reaches a
	 * finished thread's synchronizer if one remains. Synchronized so the check and the replacement
	 * happen together.
	 */
	private synchronized void triggerSyncThread(SyncAction action, boolean forceUpdate) {
		
		if (!isSyncThreadAlive()
				&& !(SyncAction.CSA_STOP.equals(action) || SyncAction.CSA_PAUSE.equals(action))) {
			syncThread = new ContactsSyncThread(this, 
							config,
							ContactsSyncAdapterService.BROADCAST_SYNC, forceUpdate);
			syncThread.start();
		}
		if (syncThread != null) {
			syncThread.getSynchronizer().triggerActionFromExtern(action);
			QLog.v("ContactsSync", "CS Thread is present and was triggered by " + action);
		}
	}
	
	private boolean isSyncThreadAlive() {
		return syncThread != null && syncThread.isAlive();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// System binding reaches the sync adapter here, not the intent path in onStart.
		return syncAdapter.getSyncAdapterBinder();
	}
	
	//
	// Adapter implementation
	//
	private class SyncAdapterImpl extends AbstractThreadedSyncAdapter {

		public SyncAdapterImpl(Context context) {
			super(context, true /*autoInitialize*/);
		}
		
		/*
		 * Let Qik Sync do the job in it's own way
		 */
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
			
			// Only sends a start intent without the force extra, so it returns at once, the sync
			// itself runs on ContactsSyncThread, and syncResult is left untouched.
			QLog.i("ContactsSync", "Contacts sync is initiated...");
			Intent intent = new Intent(ContactsSyncAdapterService.this,
					ContactsSyncAdapterService.class);
			intent.setAction(ACTION_START_SYNC);
			startService(intent);
		}
	}
	
	public static void actionStartSync(Context context, boolean forceUpdate) {
		doAction(context, ACTION_START_SYNC, forceUpdate);
	}

	public static void actionStopSync(Context context) {
		doAction(context, ACTION_STOP_SYNC, false);
	}

	public static void actionPauseSync(Context context) {
		doAction(context, ACTION_PAUSE_SYNC, false);
	}

	public static void actionResumeSync(Context context) {
		doAction(context, ACTION_CONTINUE_SYNC, false);
	}
	
	/**
	 * The extra is added only when true, which getBooleanExtra's default of false mirrors on the
	 * receiving side.
	 */
	private static void doAction(Context context, String action, boolean withExtra) {
		Intent intent = new Intent(context, ContactsSyncAdapterService.class);
		intent.setAction(action);
		if (withExtra) {
			intent.putExtra(FORCE_UPDATE_KEY, withExtra);
		}
		context.startService(intent);
	}

}
