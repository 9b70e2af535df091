/*
 * Base class for the handler of one server command: getCommand names the key CommandParser
 * dispatches on, and the callbacks receive the command's JSON and the connection's up and down
 * events. The sender stays null until setCommandSender runs, which QikPushService.subscribeHandler
 * does.
 */
package com.obnetra.proto;

import org.json.JSONObject;

public abstract class ServerCommandHandler {
	private CommandSender sender;
	
	public abstract String getCommand();
	protected abstract void onServerCommand( JSONObject jsonObject );
	protected abstract void onConnected();
	protected abstract void onDisconnected();

	protected CommandSender getCommandSender() {
		return sender;
	}

	public void setCommandSender(CommandSender commandSender) {
		this.sender = commandSender;
	}

}
