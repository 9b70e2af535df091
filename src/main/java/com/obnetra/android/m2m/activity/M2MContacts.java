/*
 * Runs a three-tab screen (contacts, recent calls, dialpad) that holds a QikEngine lock and
 * listens to the engine's network state while it lives. Engine status callbacks are posted to
 * contactHandler, which shows the calling dialog while offline and arms a 15-second timeout that
 * releases the engine and reports a timed-out call. Search queries from the system search UI reach
 * doSearchQuery, which stores them in a static search string on AbstractContactListActivity.
 * onPause starts a 30-second timer that finishes the activity unless a video session exists or
 * makeCall has just opened the outgoing call screen. onResume cancels that timer once the startup
 * check passes.
 */
package com.obnetra.android.m2m.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.obnetra.android.DialpadActivity;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.contacts.AbstractContactListActivity;
import com.obnetra.android.contacts.ContactListTab;
import com.obnetra.android.contacts.RecentCallsTab;
import com.obnetra.android.m2m.M2MTabbedActivity;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.controls.TabUtils;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.aspect.QikTabActivity;
import com.obnetra.android.utilities.NotificationConstants;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StartupCheckStatus;
import com.obnetra.qikky.NativeNetworkState;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.QikEngineLockManager;
import com.obnetra.qikky.TitleBarNotificationHelper;

import java.util.Timer;
import java.util.TimerTask;

public class M2MContacts extends QikTabActivity implements QikEngine.onNetStatusChangedListener{
	public static final String TAG = "M2MContacts";

	/**
	 * {@link Intent} action that opens the call log tab
	 */
	public static final String CALLOG_ACTION = "com.obnetra.android.M2MContacts/CallLog";

	public static final int MSG_QIK_CONNECTION_TIMEOUT = 4;

	private static final String CALL_LOG_TAB_TAG = "calllog";

	private static final String DIALPAD_TAB_TAG = "dialpad";

	private static final int MSG_STATUS_CHANGED = 2;

	private static final String CONTACTS_TAB_TAG = "contacts";

	/**
	 * Set by makeCall just before it opens OutCallScreen, so the onPause that follows does not arm
	 * the finish timer; cleared on each resume that passes the startup check.
	 */
	private boolean mWillReturn = false;

	/**
	 * Prefills the search box in onSearchRequested; reset to an empty string when the user cancels
	 * a search.
	 */
	private String lastSearch = "";

	private BroadcastReceiver contactSyncBroadcastReceiver;

	private ProgressBar contactSyncProgressBar;

	private ScreenHeader header;
	
	private QikEngineLockManager lockManager;

	/**
	 * Created along with the activity, so its messages are handled on the main thread; this is
	 * where the engine's status changes are turned into dialog changes.
	 */
	final Handler contactHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_STATUS_CHANGED:
				int stateOrdinal = msg.arg1;
				// Reverses onNetStateChanged, which packs the state's ordinal into arg1; for
				// example, ordinal 1 restores values()[1].
				NativeNetworkState state = NativeNetworkState.values()[stateOrdinal];
				if (NativeNetworkState.ONLINE.equals(state)) {
					destroyConnectingDialog();
				} else {
					displayConnectingDialog();
				}
				break;
			case MSG_QIK_CONNECTION_TIMEOUT:
				// Arrives 15000 ms after displayConnectingDialog unless an ONLINE status removes
				// it first; it drops the listener and lock, then swaps the calling dialog for the
				// timed-out dialog.
				Log.i("QikEngineLockManger", "unlocked by connection timeout");
				finalizeQikEngine();
				removeDialog(Dialogs.CALLING.id);
				showDialog(Dialogs.CALL_TIMED_OUT.id);
				break;
			default:
				break;
			}
		}

	};
	private void displayConnectingDialog() {
		showDialog(Dialogs.CALLING.id);
		contactHandler.sendEmptyMessageDelayed(MSG_QIK_CONNECTION_TIMEOUT,
				15000);
	}

	private void destroyConnectingDialog() {
		// clean messages
		contactHandler.removeMessages(MSG_QIK_CONNECTION_TIMEOUT);
		removeDialog(Dialogs.CALLING.id);
	}

	@Override
	public void onCreate(Bundle icicle) {
		QLog.d(TAG, "## Activity: " + TAG + ": onCreate");
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Typing on the keyboard starts a local search, and its query returns as ACTION_SEARCH in
		// onNewIntent.
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		setContentView(R.layout.tabs);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchManager.setOnCancelListener(new SearchManager.OnCancelListener(){

			public void onCancel() {
				// Cancelling the search clears the filter for every contact list by applying an
				// empty query.
				doSearchQuery("");
			}});

		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final TabHost tabHost = getTabHost();
		TabUtils.addTab(tabHost, ContactListTab.class, CONTACTS_TAB_TAG,
				R.string.qtn_qik_contacts_contactsTab,
				R.drawable.m2m_tab_contacts);
		TabUtils.addTab(tabHost, RecentCallsTab.class, CALL_LOG_TAB_TAG,
				R.string.qtn_qik_contacts_callLogTab,
				R.drawable.m2m_tab_recent);
		TabUtils.addTab(tabHost, DialpadActivity.class, DIALPAD_TAB_TAG,
				R.string.qtn_qik_contacts_dialpadTab,
				R.drawable.m2m_tab_dialpad);
		TabUtils.setStripEnabled(tabHost);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			public void onTabChanged(String tabId) {
				// Each tab's activity must be an M2MTabbedActivity, otherwise a tab switch throws
				// ClassCastException.
				M2MTabbedActivity currentActivity = (M2MTabbedActivity) getCurrentActivity();
				currentActivity.onTabActivate();
				
			}
			
		});

		tabHost.setCurrentTab(0);
		
		header = (ScreenHeader) findViewById(R.id.header);
		header.initHeader(R.string.home_chat_title);

		// Released in finalizeQikEngine, which runs either on destroy or on the connection
		// timeout.
		lockManager = new QikEngineLockManager(this, getIntent());
		lockManager.lock();
		
		QikEngine.getInstance().addOnNetStatusChangedListener(this);
		if (CALLOG_ACTION.equals(getIntent().getAction())) {
			getTabHost().setCurrentTabByTag(CALL_LOG_TAB_TAG);
			TitleBarNotificationHelper.cancelNotification(this, NotificationConstants.QIK_MISSED_CALL);
		}
		if (CALL_LOG_TAB_TAG.equals(getTabHost().getCurrentTabTag()))
		{
			TitleBarNotificationHelper.cancelNotification(QikApp.context(), NotificationConstants.QIK_MISSED_CALL);
		}
		contactSyncProgressBar = (ProgressBar) findViewById(R.id.header_progressbar);
	}
	
	@Override
	protected void onRestart() {
		QLog.d(TAG, "## Activity: " + TAG + ": onRestart");
		super.onRestart();
	}

	@Override
	public void onResume() {
		QLog.d(TAG, "## Activity: " + TAG + ": onResume");
		
		super.onResume();
		
		// Until the startup check passes, a background timer left by onPause stays armed and no
		// presence subscription is made.
		if (StartupCheckStatus.checkStartupStatus(this)) {
			
			if (backgroundTimer != null)
			{
				backgroundTimer.cancel();
				backgroundTimer = null;
				
			}	
			mWillReturn = false;
			// Replays the current engine state through the handler, so the calling dialog matches
			// the connection as it is now.
			onNetStateChanged(QikEngine.getConnectionState());
			QikEngineService.actionSubscribePresence(this);
			 // With recent-call presence and the recent-tab default set, the call log is shown;
			 // with presence but no default, the current tab stays; without presence, contacts are
			 // shown.
			 if (QikPreferences.hasRecentCallsPresence())
			 {
				 if (QikPreferences.isShowingRecentTabByDefault())
				 {
					 getTabHost().setCurrentTabByTag(CALL_LOG_TAB_TAG);
				 }
			 }
			 else
			 {
				 getTabHost().setCurrentTabByTag(CONTACTS_TAB_TAG);
			 }
			    
			
			}
		}

	/**
	 * Its task calls finish() on the Timer's own background thread.
	 */
	Timer backgroundTimer = null;
	@Override
	public void onPause() {
		QLog.d(TAG, "## Activity: " + TAG + " On Pause");
		// Example: leaving for another app arms the timer, while pausing because makeCall opened
		// OutCallScreen, or during a video session, does not.
		if ((!VideoCallSession.hasCurrentSession())&&(!mWillReturn))
		{
			// finish the activity if it stays in the background for 30 seconds
			backgroundTimer = new Timer();
			backgroundTimer.schedule(
				new TimerTask(){
					@Override
					public void run() {
						M2MContacts.this.finish();
					}
				}, 30000 );
		}
			
		// Drops the calling dialog and any pending timeout, so no timeout fires while the screen
		// is paused.
		destroyConnectingDialog();

		super.onPause();
		// Pairs with the presence subscription made in onResume.
		QikEngineService.actionUnsubscribePresence(this);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Reopens the search box with the last query, not selected, with no app data, as a local
		// rather than global search.
		startSearch(lastSearch, false, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		if (Intent.ACTION_SEARCH.equals(newIntent.getAction())) {
			String query = newIntent.getStringExtra(SearchManager.QUERY);
			doSearchQuery(query);
		} else if (CALLOG_ACTION.equals(newIntent.getAction())) {
			getTabHost().setCurrentTabByTag(CALL_LOG_TAB_TAG);
			TitleBarNotificationHelper.cancelNotification(QikApp.context(), NotificationConstants.QIK_MISSED_CALL);
		}
	}

	private void doSearchQuery(String query) {
		lastSearch = query;
		AbstractContactListActivity.setSearchString(query);
	}

	@Override
	public void onDestroy() {
		QLog.d(TAG, "## Activity: " + TAG + ": onDestroy");
		
		// Both kinds of pending message are removed so the handler does not touch dialogs after
		// the activity is gone.
		contactHandler.removeMessages(MSG_QIK_CONNECTION_TIMEOUT);
		contactHandler.removeMessages(MSG_STATUS_CHANGED);
		finalizeQikEngine();
		super.onDestroy();
	}

	public void finalizeQikEngine() {
		// lockManager is the one created in onCreate; nothing is released when no engine instance
		// exists.
		if ( QikEngine.checkInstance()){
			QikEngine.getInstance().removeOnNetStatusChangedListener(this);
			lockManager.unlock();
			lockManager.clean();
		}
			
	}

	public void onNetStateChanged(NativeNetworkState state) {
		// Posting hands the state to contactHandler, so the dialog work runs on the main thread
		// whichever thread calls this.
		Message msg = contactHandler.obtainMessage(MSG_STATUS_CHANGED,
				state.ordinal(), 0);
		contactHandler.sendMessage(msg);
	}

    public void makeCall(Bundle contactInfo) {

        String contact = contactInfo.getString("contact");
        String qikId = contactInfo.getString("qikId");
        String phone = contactInfo.getString("phone");
        QLog.d(TAG, "contact=" + contact + ", qikId=" + qikId + ", phone="
                + phone);

        String myPhone = null;
        // The user's own number is used for the self-call check only once it is verified.
        if (QikPreferences.isNumberVerified()) {
            myPhone = QikPreferences.getPhone();
        }

        // The checks run in order, and the first match shows its dialog and stops: cellular call,
        // calling yourself, offline, then no qikId.
        if (QikUtil.isInCellularCall()) {
            showDialog(Dialogs.IN_CELL_CALL.id);

        } else if (QikUtil.getUsername().equalsIgnoreCase(qikId)
                || ((myPhone != null)
                && (phone != null) && (myPhone.contains(phone)))) {
            showDialog(Dialogs.CALL_YOURSELF.id);
        }
        else if (!NativeNetworkState.ONLINE.equals(QikEngine
                .getConnectionState())) {
            showDialog(Dialogs.NOT_CONNECTED_TO_SERVER.id);
        } else if (TextUtils.isEmpty(qikId)) {
            showDialog(Dialogs.NO_COMMUNICATION_FIELDS.id);
        } else {
            // When the contact name is empty, the qikId is shown instead.
            String displayName = TextUtils.isEmpty(contact) ? qikId : contact;
            Intent intent = new Intent(this, OutCallScreen.class);
            intent.putExtra("display_name", displayName).putExtra(
                    "qik_id", qikId);
            intent.putExtra("phone", phone);
            mWillReturn = true;
            startActivity(intent);
        }
    }

	@Override
	protected void onStart() {
		QLog.d(TAG, "## Activity: " + TAG + ": onStart");
		super.onStart();
		// The receiver is created on each start and unregistered in onStop.
		subscribeForContactSyncProgress();
	}

	@Override
	protected void onStop() {
		unsubscribeFromContactsSyncProgress();
		QLog.d(TAG, "## Activity: " + TAG + ": onStop");
		super.onStop();
	}

	private void subscribeForContactSyncProgress() {
		contactSyncBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null
						&& intent.getAction().equals(
								"com.obnetra.android.broadcastSync")) {

					int progress = intent.getIntExtra(
							"progress", 0);
					QLog.v(TAG, "Progress of contact sync: " + progress);
					// The bar shows only for progress strictly between 0 and 100 and not for a
					// sticky broadcast replayed at registration; 0, 100 or a replay hides it and
					// restores the title.
					if ((progress > 0) && (progress < 100)
							&& (!isInitialStickyBroadcast())) {
						contactSyncProgressBar.setProgress(progress);
						contactSyncProgressBar.setVisibility(View.VISIBLE);
						header
								.setLabel(R.string.progress_synchronizing_contacts_title);
					} else {
						contactSyncProgressBar.setVisibility(View.GONE);
						header.setLabel(R.string.home_chat_title);
					}
				}

			}
		};
		IntentFilter i = new IntentFilter();
		i.addAction("com.obnetra.android.broadcastSync");
		registerReceiver(contactSyncBroadcastReceiver, i);
	}

	private void unsubscribeFromContactsSyncProgress() {
		if (contactSyncBroadcastReceiver != null) {
			// Clearing the field lets a second call do nothing, and the next onStart then
			// registers a fresh receiver.
			unregisterReceiver(contactSyncBroadcastReceiver);
			contactSyncBroadcastReceiver = null;
		}
	}
}
