/*
 * Sends protocol commands over the socket's DataSender: each method asks its CommandBuilder for
 * the text and passes it on. This class and the builder read the same config, so the ping-interval
 * check here and the values the builder writes come from one source.
 */
package com.obnetra.proto;

import com.obnetra.push.IPushNotificationConfig;
import com.obnetra.push.NotificationConstants;
import com.obnetra.push.io.DataSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSender {
	private static final Logger logger = LoggerFactory.getLogger(NotificationConstants.TAG);

	private DataSender dataSender;
	private IPushNotificationConfig config;
	private CommandBuilder commandBuilder;
	
	public CommandSender(DataSender dataSender, IPushNotificationConfig config) {
		super();
		this.dataSender = dataSender;
		this.config = config;
		this.commandBuilder = new CommandBuilder(config);
	}

	public void connect() {
		String connectCmd = commandBuilder.createConnectCommand();
		logger.debug("client: " + connectCmd);
		dataSender.sendData(connectCmd);
	}

	public void ping () {
		logger.info("sending ping");
		dataSender.sendData(commandBuilder.createPingCommand());
	}

	public void setPingIntervals () {
		// Skipped when either bound is zero, so set_ping_params is sent only when both intervals
		// are configured.
		if ( config.getMinPingInterval() != 0 && config.getMaxPingInterval() != 0 ) {
			dataSender.sendData(commandBuilder.createSetPingParamsCommand());
		}
	}
	
	public void subscribeToPresense () {
		dataSender.sendData(commandBuilder.createSubscribePresence());
	}

	public void unsubscribeFromPresense () {
		dataSender.sendData(commandBuilder.createUnsubscribePresenceCommand());
	}

	public void confirmCall(String clientId, String token) {
		dataSender.sendData(commandBuilder.createConfirmCallDeliveredCommand(clientId, token));
	}
	
}
