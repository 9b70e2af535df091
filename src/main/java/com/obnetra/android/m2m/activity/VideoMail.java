/*
 * Shows the messaging screen, with Inbox and Outbox as tabs. The tab to show comes from the
 * "showTab" extra, both when the screen is created and when a later intent arrives. Capability
 * broadcasts received after onCreate are passed on to whichever tab activities exist. The activity
 * binds to QikEngineService on resume and keeps the binder that the ServiceConnection delivers.
 * getOlderMsg and refreshTimeline call through that binder, so they rely on onServiceConnected
 * having already run.
 */
package com.obnetra.android.m2m.activity;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.widget.TabHost;

import com.obnetra.android.Inbox;
import com.obnetra.android.Outbox;
import com.obnetra.android.R;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.m2m.service.QikEngineServiceBinder;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.controls.TabUtils;
import com.obnetra.android.ui.dialogs.aspect.QikTabActivity;

public class VideoMail extends QikTabActivity{
	public static final String INBOX_TAB_TAG = "inbox";
	public static final String OUTBOX_TAB_TAG = "outbox";
	public static final int RETURNED_AFTER_COMPOSE = 0; 	
	public static final int SHOW_OUTBOX = 1; 	

	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; it is null until the first
	 * connection completes.
	 */
	private QikEngineServiceBinder qikEngineBinder = null;
    private Intent serviceIntent;
    
    /**
     * Registered in onCreate and nulled after unregistering in onDestroy, so a repeated onDestroy
     * does not unregister it twice.
     */
    private BroadcastReceiver capsReceiver;
    

    @Override	
	protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabs);

		((ScreenHeader)findViewById(R.id.header)).initHeader(R.string.home_messaging_title);
		
        final TabHost tabHost = getTabHost();
        
        TabUtils.addTab(tabHost, Inbox.class, INBOX_TAB_TAG, R.string.footer_inbox, R.drawable.tab_inbox_icon);
        TabUtils.addTab(tabHost, Outbox.class, OUTBOX_TAB_TAG, R.string.footer_outbox, R.drawable.tab_outbox_icon);
        
        // Inbox is selected first; a "showTab" extra can then override it.
        tabHost.setCurrentTab(0);
        TabUtils.setStripEnabled(tabHost);
        
        // The extra is expected to hold one of the tab tags, such as "outbox"; when it is absent
        // the Inbox tab stays selected.
        String tabName = getIntent().getStringExtra("showTab");
        setCurrentTab(tabName);
        
        capsReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				onCapabilitiesUpdate();
			}
		};
        
        // Any capabilities broadcast matching the filter triggers onCapabilitiesUpdate for as long
        // as the activity exists.
        registerReceiver(capsReceiver, NetworkService.CAPS_RECEIVED_FILTER);

        // Built once here and reused by every bind call in onResume and onPause.
        serviceIntent = new Intent();
        serviceIntent.setClass(this, QikEngineService.class);
        
	}

	
	
	public void setCurrentTab(String tabName) {
		if (tabName != null) {
			TabHost tabHost = getTabHost();
			tabHost.setCurrentTabByTag(tabName);
		} 
	}



	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Lets an intent delivered to the running instance switch tabs, using the same null rule
		// as setCurrentTab.
		String tabName = intent.getStringExtra("showTab");
		if (tabName != null) {
			TabHost tabHost = getTabHost();
			tabHost.setCurrentTabByTag(tabName);
		}
	}



	@Override
	protected void onResume() {
		super.onResume();

		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(serviceIntent, qikEngineConn, BIND_AUTO_CREATE);
        
	}


	public void onCapabilitiesUpdate() {
		// getActivity returns null for a tab whose activity has not been created yet, which is why
		// each tab is checked before it is notified.
		LocalActivityManager manager = getLocalActivityManager();
		
		Inbox i = (Inbox) manager.getActivity(INBOX_TAB_TAG);
		if (i != null) {
			i.onCapabilitiesUpdate();
		}
		
		Outbox o = (Outbox) manager.getActivity(OUTBOX_TAB_TAG);
		if (o != null) {
			o.onCapabilitiesUpdate();
		}
	}
	
	private final ServiceConnection qikEngineConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Let's get the binder
			qikEngineBinder = (QikEngineServiceBinder) service;	
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
	    	qikEngineBinder = null;
		}
	};
	
	@Override
    protected void onPause() {
		bindService(serviceIntent, qikEngineConn, BIND_AUTO_CREATE);
		unbindService(qikEngineConn);
        super.onPause();
    }
	
	@Override
	public void onDestroy() {
		if (capsReceiver != null) {
			unregisterReceiver(capsReceiver);
			capsReceiver = null;
		}
		super.onDestroy();
	}
	

	/**
	 * Passes the timestamp and the Boolean result straight through to and from the service binder.
	 */
	public Boolean getOlderMsg (long timestamp) {
		return qikEngineBinder.loadOlderMessages(timestamp);
	}
	public Boolean refreshTimeline() {
		return qikEngineBinder.refreshTimeline();
	}

	public boolean isActive() {
		return true;
	}

}
