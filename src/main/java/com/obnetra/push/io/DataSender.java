/*
 * Sink for outgoing command text; SocketEngine writes it to the socket as UTF-8.
 */
package com.obnetra.push.io;

/**
 * Writes command text to the push connection.
 */
public interface DataSender {
	public void sendData(String data);
}
