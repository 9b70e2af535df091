/*
 * Builds the JSON text of the commands the client sends to the push server, and reads device and
 * network details from the config on each call. Connect and presence-subscribe go through
 * JSONObject, so a JSONException is logged and the partly filled object is still returned. The
 * other commands are fixed or concatenated strings. The only state is the config, so each call
 * reflects the config's current values.
 */
package com.obnetra.proto;

import com.obnetra.push.IPushNotificationConfig;
import com.obnetra.push.NotificationConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CommandBuilder {
	/**
	 * Uses the shared service tag as the logger name, like the other logging classes shown here.
	 */
	private static final Logger log = LoggerFactory.getLogger(NotificationConstants.TAG);
	private static final String COMMAND_CONNECT ="connect";
	private static final String CONNECT_PLATFORM_ID_KEY = "platform_id";
	private static final String CONNECT_FLAGS_KEY = "flags";
	private static final String CONNECT_LOGGING_KEY = "logging";
	private static final String CONNECT_VERSION_KEY = "version";
	private static final String CONNECT_MNC_KEY = "mnc";
	private static final String CONNECT_MCC_KEY = "mcc";
	private static final String CONNECT_DEVICE_MODEL_KEY = "device_model";
	
	private IPushNotificationConfig config;
	
	public CommandBuilder(IPushNotificationConfig config) {
		super();
		this.config = config;
	}
	
	public String createConnectCommand() {
		JSONObject connectObject = new JSONObject();

		try {
			connectObject.put("command", COMMAND_CONNECT);
			connectObject.put("device_id", config.getDeviceId());
			if (config.isDebug())
				connectObject.put(CONNECT_LOGGING_KEY, true);

			//flags
			JSONArray flags = new JSONArray();
			// JSONArray.put(index, value) sets that slot, so the three base flags always sit at
			// indexes 0 to 2 and the optional flag at 3.
			flags.put(0, "notification-response");
			flags.put(1, "resend-notifications");
			flags.put(2, "sharing-notifications");
			
			if (!config.isM2MApplication())
				flags.put(3, "disable-m2m-notifications");
			connectObject.put(CONNECT_FLAGS_KEY, flags);


			connectObject.put(CONNECT_VERSION_KEY, config.getVersion());
			connectObject.put(CONNECT_DEVICE_MODEL_KEY, config.getDeviceModel());
			connectObject.put(CONNECT_PLATFORM_ID_KEY, config.getPlatform());

			// MCC and MNC are sent only on a mobile network and only when both are non-zero; for
			// example mcc 310 with mnc 0 sends neither key.
			if (config.isOnMobileNetwork()) {
				int mcc = config.getMCC();
				int mnc = config.getMNC();

				if ((mnc != 0) && (mcc != 0)) {
					connectObject.put(CONNECT_MCC_KEY, mcc);
					connectObject.put(CONNECT_MNC_KEY, mnc);
				}
			}
			
		} catch (JSONException je) {
			// Keys put before the failure stay in place, and the caller still receives the partial
			// object as text.
			log.error("Can't format connect command", je);
		}

		return connectObject.toString();
	}
	
	public String createSubscribePresence() {
		String subscribeCmd = "presence_subscribe";

		JSONObject obj = new JSONObject();

		try {
			obj.put("command", subscribeCmd);
			obj.put("interval", config.getPresenceUpdateInterval());
		} catch (JSONException je) {
			log.error("Can't format subscribe presence command", je);
		}

		return obj.toString();
	}
	
	public String createUnsubscribePresenceCommand() {
		String subscribeCmd = "presence_unsubscribe";
		// Yields the fixed text {"command":"presence_unsubscribe"} without going through
		// JSONObject.
		return "{\"command\":\""+subscribeCmd+"\"}";
	}
	
	public String createPingCommand() {
		return "{\"command\":\"ping\"}";
	}
	
	public String createConfirmCallDeliveredCommand(String clientId, String token) {
		// JSONObject.quote escapes and wraps each value, so ids containing quotes or backslashes
		// still produce valid JSON.
		return "{\"command\":\"notification_response\", " +
				"\"conv_client_id\":"+JSONObject.quote(clientId)+"," +
				"\"token\":"+JSONObject.quote(token)+"}";
	}
	
	public String createSetPingParamsCommand() {
		// The ints are spliced in as text; min 30 and max 300 give "min_interval" : 30,
		// "max_interval" : 300.
		return "{\"command\" : \"set_ping_params\", " +
				"\"min_interval\" : "+config.getMinPingInterval()+", " +
				"\"max_interval\" : "+config.getMaxPingInterval()+" }";
	}
	
}
