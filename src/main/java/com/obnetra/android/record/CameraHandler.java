package com.obnetra.android.record;

import android.os.Handler;
import android.os.Message;

/**
 * Wraps an Android Handler so messages are only posted or removed while active; once destroy()
 * clears the flag, every send and remove call is silently dropped.
 */
public class CameraHandler {
	private boolean active = false;
	private Handler myHandler;

	public CameraHandler(Handler handler){
		this.myHandler = handler;
		active = true;
	}

	public void sendMessage(Message msg){
		if(isActive())
			myHandler.sendMessage(msg);
	}
	public void sendMessageDelayed(Message msg, long delay){
		if(isActive())
			myHandler.sendMessageDelayed(msg, delay);
	}
	public void sendEmptyMessage(int id) {
		if(isActive())
			myHandler.sendEmptyMessage(id);
	}
	public void sendEmptyMessageDelayed(int what, long delay){
		if(isActive())
			myHandler.sendEmptyMessageDelayed(what, delay);
	}
	public void sendMessageDelayed(int id, long delay) {
		if(isActive())
			myHandler.sendEmptyMessageDelayed(id, delay);
	}
	public void removeMessages(int id) {
		if(isActive())
			myHandler.removeMessages(id);
	}
	public synchronized boolean isActive() {
	    return active;
    }
	/**
	 * The argument becomes the active flag as given: passing true re-enables sending.
	 */
	public synchronized void setActive(boolean active) {
		this.active = active;
    }
	
	/**
	 * remove all pending callbacks and messages
	 */
	public void stop() {
		if(isActive())
			myHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * remove all pending callbacks and messages, then mark the handler inactive
	 */
	public void destroy() {
	    // Messages are cleared before the flag drops, so nothing queued earlier can still be
	    // delivered after destroy().
	    if(isActive()) {
	    	myHandler.removeCallbacksAndMessages(null);
	    	setActive(false);
		}
	}
	
}
