/*
 * Connects presence to the server. subscribe and unsubscribe send the presence commands directly
 * and keep no state, while connection events are forwarded to the shared PresenceStateMachine.
 * Incoming "presence" commands are parsed on the executor. Their online and offline lists are
 * applied to SyncUtil, with every contact first set offline when the update is full.
 */
package com.obnetra.android.m2m.service;

import com.obnetra.android.contacts.SyncUtil;
import com.obnetra.android.utilities.QLog;
import com.obnetra.proto.ServerCommandHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresenceSubscriptionHandler extends ServerCommandHandler {
	
	/**
	 * Entries from this handler are logged under the "QikEngineService" tag, while parse failures
	 * below use "PresenceSync".
	 */
	private static final String TAG = "QikEngineService";
	
	private PresenceStateMachine stateMachine;
	private ExecutorService executor;
	
	public PresenceSubscriptionHandler(PresenceStateMachine stateMachine, ExecutorService executor) {
		this.stateMachine = stateMachine;
		this.executor = executor;
	}
	
	public void subscribe() {
		QLog.v(TAG, "doSubscribe");
		getCommandSender().subscribeToPresense();
	}
	
	public void unsubscribe() {
		QLog.v(TAG, "doUnsubscribe");
		getCommandSender().unsubscribeFromPresense();
	}
	
	@Override
	public void onConnected() {
		// Connection events drive the state machine: reconnect resubscribes, disconnect keeps only
		// the subscribed clients.
		stateMachine.onReconnect();
	}
	
	@Override
	public void onDisconnected() {
		stateMachine.reset();
	}
	
	@Override
	public String getCommand() {
		return "presence";
	}
	
	@Override
	public void onServerCommand(JSONObject jo) {
		executeUpdatePresence(jo);
	}
	
	private void executeUpdatePresence(final JSONObject jo) {
    	// An update that arrives after shutdown, or that the executor rejects, is only logged and
    	// dropped.
    	if (executor.isShutdown()) {
    		QLog.w(TAG, "Get presence update notification while executor is shutdowned");
    	} else {
    		try {
    			executor.execute(new Runnable() {
					@Override
					public void run() {
						updatePresence(jo);
					}
				});
    		} catch (RejectedExecutionException e) {
    			QLog.w(TAG, "Rejected Execution");
    		}
    	}
    }
	
	private void updatePresence(JSONObject jo) {
    	// A null payload is ignored.
    	if(jo!=null) {
    	try {
    		// The whole update is skipped when "online" is absent or null. When "online" is
    		// present, "offline" is also required: a missing "offline" throws a JSONException that
    		// is caught below, so nothing is applied.
    		if(jo.has("online") && !jo.isNull("online")) {
    		  	JSONArray onJA=jo.getJSONArray("online");
      	      	JSONArray offJA=jo.getJSONArray("offline");
        	    // partial is true when the "full" key is null or absent; a present value clears every
        	    // status first.
        	    boolean partial=jo.isNull("full");
        	    // Sets collapse ids that repeat within a list.
        	    Set<String> onlines = new HashSet<String>();
        	    Set<String> offlines = new HashSet<String>();
          			
          		 // Example: online ["a","b"] with offline [] gives onlines {a, b} and an empty
          		 // offlines set, and logs that there is no change among offline users.
          		 for(int i=0; i<onJA.length(); i++) {
          			 QLog.d(TAG, "************ went online: "+onJA.get(i));
          			 onlines.add(onJA.getString(i));
          		 }
          		 for(int i=0; i<offJA.length(); i++) {
          			 QLog.d(TAG, "************ went offline: "+offJA.get(i));
          			 offlines.add(offJA.getString(i));
          		 }
          		 if(onJA.length()==0) {
    				QLog.d(TAG, "************ there is no change among online users");
    			}
    	       	if(offJA.length()==0) {
    	       		QLog.d(TAG, "************ there is no change among offline users");
    	       	}
    	       	
          		// setAllOffline runs before registerNewStatuses, so the listed statuses are
          		// applied on top of it.
          		if(!partial) {
          			SyncUtil.getInstance().setAllOffline();
          		}
          		SyncUtil.getInstance().registerNewStatuses(onlines, offlines);
    		}
    	} catch (JSONException e) {
			QLog.e("PresenceSync", "Failed to parse presence notification", e);
		} catch (Throwable t) {
			QLog.e("PresenceSync", "Unexpected exception during presence notification", t);
		}
    	}
	}
}
