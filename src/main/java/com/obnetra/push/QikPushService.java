/*
 * Ties the push connection together: SocketEngine reports socket state, data and errors back to
 * this service, and incoming data goes through CommandParser to the registered handlers. Outgoing
 * commands go through a CommandSender that writes to the same engine. Failures and drops hand
 * control to ReconnectHandler, which uses the shared ConnectionInfo to pick a delay and later
 * calls connect again. A server "disconnect" command pauses the service for a number of seconds
 * the server chooses.
 */
package com.obnetra.push;

import com.obnetra.proto.CommandParser;
import com.obnetra.proto.CommandSender;
import com.obnetra.proto.ProtoConst;
import com.obnetra.proto.ServerCommandHandler;
import com.obnetra.push.handlers.PingHandler;
import com.obnetra.push.io.HostAllocationException;
import com.obnetra.push.io.HostAllocator;
import com.obnetra.push.io.SocketEngine;
import com.obnetra.push.io.SocketListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QikPushService implements SocketListener, Connector {
    private static final Logger logger = LoggerFactory.getLogger(NotificationConstants.TAG);
    private ConnectionInfo connectionInfo = new ConnectionInfo();
    private ServerDisconnectHandler srvDisconnectHanlder = new ServerDisconnectHandler();
    private PingHandler pingHandler;
    private SocketEngine se;
    private ReconnectHandler reconnectHandler = new ReconnectHandler();

    private CommandParser parser;
    private CommandSender commandSender;

    public QikPushService(IPushNotificationConfig config, HostAllocator hc) {
        super();

        parser = new CommandParser();

        // The engine gets this service as its listener and shares connectionInfo, so both sides
        // see the same attempt history.
        se = new SocketEngine(this, hc, connectionInfo);

        commandSender = new CommandSender(se, config);
        pingHandler = new PingHandler(commandSender, this);

        // The built-in handlers are registered on the parser directly: PingHandler already
        // received the sender in its constructor, and ServerDisconnectHandler does not use one.
        parser.subscribeHandler(pingHandler);
        parser.subscribeHandler(srvDisconnectHanlder);
    }


    public void connect() {
        logger.info("connect");

        // The reconnect handler must leave the stopped state first, or a requestReconnect
        // triggered by this attempt failing would be ignored.
        reconnectHandler.start();

        pingHandler.start();
        se.connect();
    }

    public void disconnect() {
        logger.info("disconnect");

        // Stopping the reconnect handler cancels any pending retry, so nothing reconnects until
        // connect or a network-appeared event.
        pingHandler.stop();

        reconnectHandler.stop();

        se.disconnect();
    }

    public void onNoNetworkEvent() {
        logger.info("No network event, we should be disconnected here, because of exception");
    }

    public void onNetworkAppearedEvent() {
        logger.debug("Network appeared event handler state: " + reconnectHandler.getState());
        // Acts only after disconnect has stopped the handler; while it runs, retries already
        // follow the backoff.
        if (reconnectHandler.isStopped()) {
            reconnectHandler.start();
            reconnectHandler.requestReconnect(this, connectionInfo);
            pingHandler.start();
        }
    }

    public void onUserActivity() {
        logger.debug("OnUserActivity handler state: " + reconnectHandler.getState());
        reconnectHandler.onUserActivity(this, connectionInfo);
    }

    public synchronized void onStateChanged(SocketEngine.SocketState state) {
        if (state == SocketEngine.SocketState.connected) {
            onConnected();
        } else if (state == SocketEngine.SocketState.offline) {
            onDisconnected();
        }
    }

    /**
     * Drops any pending retry first, then sends the connect command, then lets the handlers react,
     * so handlers run after the connect command is out.
     */
    private void onConnected() {
        reconnectHandler.onConnected();

        commandSender.connect();

        parser.onConnected();
    }

    private void onDisconnected() {
        // Only the ping handler is stopped on going offline; the reconnect handler keeps its
        // state.
        if (pingHandler != null) {
            pingHandler.stop();
        }
    }

    public synchronized void onError(Exception e) {
        // The socket is closed before the retry is scheduled. A HostAllocationException is
        // recorded so the next status check can report it.
        se.disconnect();

        if (e instanceof HostAllocationException) {
            connectionInfo.onHostAllocationError();
        } else {
            logger.trace("on error" + e);
        }

        reconnectHandler.requestReconnect(this, connectionInfo);
    }

    /**
     * Unlike disconnect, this leaves the reconnect handler running, so the request below is
     * accepted.
     */
    public synchronized void onDisconnect() {
        logger.info("Handling disconnect");
        se.disconnect();
        reconnectHandler.requestReconnect(this, connectionInfo);
    }

    public void onDataReceived(byte[] data, int dataLen) {
        parser.onDataReceived(data, dataLen);
    }

    public void subscribeHandler(ServerCommandHandler handler) {
        parser.subscribeHandler(handler);
        // Handlers registered here get the shared sender so they can reply. Registering a second
        // handler for the same command replaces the first.
        handler.setCommandSender(commandSender);
    }

    /**
     * disconnectHandler
     */
    class ServerDisconnectHandler extends ServerCommandHandler {
        Timer timer;

        @Override
        public String getCommand() {
            return ProtoConst.DISCONNECT_CMD;
        }

        @Override
        protected void onServerCommand(JSONObject jsonObject) {
            try {
                // The server gives seconds, so 30 becomes a 30000 ms pause. A missing or
                // non-numeric interval throws before disconnect, so the connection is left as it
                // was.
                long interval = jsonObject.getLong("interval") * 1000;
                // disconnect stops the reconnect handler, so no backoff retry competes with the
                // timed connect below.
                disconnect();
                timer = new Timer();
                timer.schedule(new java.util.TimerTask() {
                    public void run() {
                        // Runs on the Timer's own thread; connect restarts the reconnect and ping
                        // handlers and then the socket.
                        connect();
                    }
                }, interval);

            } catch (JSONException e) {
                logger.error("JSONException");
            }


        }

        /**
         * if connected we should stop schedule to connect
         */
        protected void onConnected() {
            // timer is null only before the first disconnect command; cancelling drops the
            // scheduled connect if it has not yet run.
            if (timer != null) {
                timer.cancel();
            }
        }

        protected void onDisconnected() {
            //does nothing;
        }

    }

}
