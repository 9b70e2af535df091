/*
 * Turns raw bytes from the server into JSON command objects and dispatches each one to the handler
 * registered under its command name. It also passes connect and disconnect events on to the
 * registered handlers. Handlers are keyed by the string their getCommand returns, so each command
 * name has at most one handler.
 */
package com.obnetra.proto;

import com.obnetra.push.NotificationConstants;
import com.obnetra.utils.JSONTextParser;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses data, receives from server part. 
 *
 */
public class CommandParser {
	private static final Logger logger = LoggerFactory.getLogger(NotificationConstants.TAG);
	private final JSONTextParser parser;
	private final Map<String, ServerCommandHandler> handlers;
	
	public CommandParser() {
		super();
		parser = new JSONTextParser();
		// Keyed by command name; a later subscribeHandler for the same name replaces the earlier
		// handler.
		handlers = new WeakHashMap<String, ServerCommandHandler>();
	}

	public void onDataReceived(byte[] data, int dataLen) {
		if (dataLen > 0) {
			// Decodes with the platform default charset and uses only the first dataLen bytes; a
			// zero or negative length is ignored.
			String rawCmd = new String(data, 0, dataLen);
			logger.debug("server: " + rawCmd);

			/* here we should sync*/
			for(JSONObject obj : parser.parse(rawCmd)){
				try {
					// An object without a string "command" field throws here; the error is logged
					// and the loop goes on to the next object.
					String cmd = obj.getString("command");
					logger.debug("command: " + cmd);
					onServerCommand(cmd, obj);
				} catch (JSONException jsonException) {
					logger.error("JSON exception", jsonException);
				}
			}
		}
	}

	public void onServerCommand(String command, JSONObject obj) {
		ServerCommandHandler handler = handlers.get(command);
		if (handler != null) {
			handler.onServerCommand(obj);
		} else {
			// Commands with no registered handler are only logged and dropped.
			logger.debug("command: " + command + " unhandled");
		}
	}

	public void onConnected() {
		for (ServerCommandHandler handler : handlers.values()) {
			if (handler != null) {
				handler.onConnected();
			}
		}
	}

	public void onDisconnected() {
		for (ServerCommandHandler handler : handlers.values()) {
			if (handler != null) {
				handler.onDisconnected();
			}
		}
	}

	public synchronized void subscribeHandler(ServerCommandHandler handler) {
		handlers.put(handler.getCommand(), handler);
	}

	public synchronized void unsubscribeAll() {
		handlers.clear();
	}
}
