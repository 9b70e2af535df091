/*
 * Handles "notification" server commands for incoming calls. It reads the optional caller and
 * connection fields, logs them, confirms the call to the server, and then starts the incoming-call
 * session. A missing string field becomes null and a missing port becomes 0.
 */
package com.obnetra.android.m2m.service;

import com.obnetra.android.QikApp;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.utilities.QLog;
import com.obnetra.proto.ServerCommandHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler extends ServerCommandHandler {
	private static final String TAG = "NotificationHandler";

	@Override
	public String getCommand() {
		return "notification";
	}

	@Override
	public void onServerCommand(JSONObject jo) {
		try {
			// Each field is read only if its key is present, so absent keys never throw here.
			String token=jo.has("token") ? jo.getString("token") : null;
			String convid=jo.has("conv_client_id") ? jo.getString("conv_client_id") : null;
			String caller_full_name=jo.has("caller_full_name") ? jo.getString("caller_full_name") : null;
			String caller=jo.has("caller") ? jo.getString("caller") : null;
			String caller_phone = jo.has("caller_phone") ? jo.getString("caller_phone") : null;
			String ip=jo.has("ip") ? jo.getString("ip") : null;
			// If "port" is present but not readable as an int, getInt throws before confirmCall
			// runs, so no confirmation is sent and no session is started.
			int port=jo.has("port") ? jo.getInt("port") : 0;
			
			QLog.d(TAG, "NOTIFICATION: notification: token:"+(token!=null?token:"(null)")+
					" conv_client_id:"+ (convid!=null?convid:"(null)")+
					" full_name:"+(caller_full_name!=null?caller_full_name:"(null)")+
					" caller:"+(caller!=null?caller:"(null)")+
					" caller_phone:"+(caller_phone!=null?caller_phone:"(null)")+
					" ip:"+(ip!=null?ip:"(null)")+
					" port:"+port
			);
			
			// The confirmation is sent before the session starts, even when convid or token is
			// null.
			getCommandSender().confirmCall(convid, token);
			
			VideoCallSession.onIncomingCall(QikApp.context(),  caller_full_name,  token,  convid,  caller,  caller_phone,  ip,  port);
		} catch (JSONException e) {
			QLog.e(TAG, "Failed to parse  notification", e);
		}
	}

	@Override
	protected void onConnected() {
		// No actions needed
	}
	
	@Override
	protected void onDisconnected() {
		// No actions needed
	}
}
