package com.obnetra.android.m2m.service;

import android.os.Binder;

/**
 * Local binder that forwards calls to the service; timeline calls run on the caller's thread, so
 * they should not be made from the main thread.
 */
public class QikEngineServiceBinder  extends Binder {
    private QikEngineService mService;   
    
    public QikEngineServiceBinder(QikEngineService service) {
        super();
        this.mService = service;
    }
    
    /**
     * Schedules an inbox update after the given delay in milliseconds.
     */
    public void requestUpdate(int delay, int reason) { 
        this.mService.requestInboxUpdate(delay);
    }
    
    /**
     * Try to load older messages before given date
     * @param timestamp
     * @return true if load may have new successful result. 
     */
    public boolean loadOlderMessages(long timestamp) {
    	return this.mService.fetchOlderTimeline(timestamp);
    }

	public boolean refreshTimeline() {
		return this.mService.refreshTimeline();
	}
}
