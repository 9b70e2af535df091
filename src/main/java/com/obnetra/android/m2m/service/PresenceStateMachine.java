/*
 * Shares one server presence subscription among several client ids by keeping a state for each id
 * in a map. The first client to subscribe triggers doSubscribe. When no client remains SUBSCRIBED,
 * an unsubscribe is scheduled through the callback instead of being sent. A later subscribe
 * cancels the scheduled unsubscribe. setCallback must be called before any method that invokes the
 * callback.
 */
package com.obnetra.android.m2m.service;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PresenceStateMachine {

	private static final String TAG = "PresenceStateMachine";

	public static final int DEFAULT_PRESENCE_CLIENT_ID = 0;
	public static final int QIK_PRESENCE_CLIENT_ID = 1;
	public static final String EXTRA_CLIENT_ID = "presence_client_id";
	
	
	/**
	 * A client with no entry counts as UNSUBSCRIBED; getClientState inserts that entry the first
	 * time the client is looked up.
	 */
	private Map<Integer, PresenceState> clientStates = new HashMap<Integer, PresenceState>();
	
	private PresenceStateMachineCallback callback;

	public void setCallback(PresenceStateMachineCallback callback) {
		this.callback = callback;
	}

	public synchronized boolean isSubscribed() {
		for (Integer key : clientStates.keySet()) {
			if (clientStates.get(key) == PresenceState.SUBSCRIBED) {
				return true;
			}
		}
		
		return false;
	}
	
	public synchronized boolean isUnsubscriptionPending() {
		boolean result = false;
		// Visits every entry rather than stopping early, but the result is the same: true if any
		// client is PENDING_UNSUBSCRIPTION.
		for (Integer key : clientStates.keySet()) {
			result = clientStates.get(key) == PresenceState.PENDING_UNSUBSCRIPTION ? true : result;
		}
		
		return result;
	}
	
	private synchronized void printSubscribersStates(String action) {
		if (QikUtil.isDev()) {
			StringBuilder b = new StringBuilder(action);
			b.append(": ");
			for (Integer key : clientStates.keySet()) {
				b.append(key).append(" : ").append(clientStates.get(key));
			}
			
			QLog.v(TAG, b.toString());
		}
	}
	
	public void onReconnect() {
		printSubscribersStates("onReconnect");
		
		// After a reconnect, the subscription is sent again only if at least one client is still
		// SUBSCRIBED.
		if (isSubscribed()) {
			callback.doSubscribe();
		}
	}
	
	public void resubscribe() {
		printSubscribersStates("resubscribe");
		
		if (isSubscribed()) {
			// Unsubscribe is sent before subscribe, so the server receives a fresh subscription.
			callback.doUnsubscribe();
			callback.doSubscribe();
		}
	}
	

	private PresenceState getClientState(int clientId) {
		PresenceState state = clientStates.get(clientId);
		
		if (state == null) {
			state = PresenceState.UNSUBSCRIBED;
			setClientState(clientId, state);
		}
		
		return state;
	}
	
	private synchronized void setClientState(int clientId, PresenceState state) {
		clientStates.put(clientId, state);
	}
	
	public void subscribe(int clientId){
		printSubscribersStates("subscribe " + clientId);
		// Example: with an empty map, client 1 subscribing calls doSubscribe and becomes
		// SUBSCRIBED, and client 0 subscribing afterwards triggers no callback. If a client is
		// pending unsubscription, the scheduled unsubscribe is cancelled instead, and that pending
		// client keeps its PENDING_UNSUBSCRIPTION state.
		if(isUnsubscriptionPending()) {
			callback.cancelUnsubscribe();
		} else if (!isSubscribed()){ 
			callback.doSubscribe();
		} 
		
		PresenceState state = getClientState(clientId);
		if (!PresenceState.SUBSCRIBED.equals(state)){
			setClientState(clientId, PresenceState.SUBSCRIBED);
		}
	}

	public void unsubscribe(int clientId){
		printSubscribersStates("unsubscribe " + clientId);

		PresenceState state = getClientState(clientId);
		// Only a SUBSCRIBED client moves to pending; an unknown client is recorded as UNSUBSCRIBED
		// and left unchanged.
		if(state == PresenceState.SUBSCRIBED) {
			setClientState(clientId, PresenceState.PENDING_UNSUBSCRIPTION);
		}
		
		// Runs even when this client was not subscribed, so scheduleUnsubscribe fires whenever no
		// client is SUBSCRIBED.
		if(!isSubscribed()) {
			callback.scheduleUnsubscribe();
		}
		
	}
	
	public synchronized void onUnsubscribe(){
		// After this, every client id reads as UNSUBSCRIBED again.
		clientStates.clear();
	}

	/**
	 * Called on disconnect: client states other than SUBSCRIBED are dropped and any scheduled
	 * unsubscribe is cancelled.
	 */
	public void reset() {
		// Removing entries from the values view removes them from the map, so pending clients
		// become absent, which means UNSUBSCRIBED.
		clientStates.values().retainAll(Collections.singleton(PresenceState.SUBSCRIBED));
		callback.cancelUnsubscribe();
	}
}
