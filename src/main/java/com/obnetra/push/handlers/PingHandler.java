/*
 * Keeps the push link alive by sending pings through the CommandSender. A server ping is answered
 * at once and restarts one repeating timer, and so does a new connection once the ping intervals
 * are sent. The client therefore pings on its own only after PING_INTERVAL of server silence.
 * start and stop gate the timer, and schedule and cancel share the timer field under this object's
 * lock.
 */
package com.obnetra.push.handlers;

import com.obnetra.proto.CommandSender;
import com.obnetra.proto.ProtoConst;
import com.obnetra.proto.ServerCommandHandler;
import com.obnetra.push.Connector;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Keeps the push connection alive: answers the server's send_ping, tells the server the
 * configured ping window on connect, and pings on its own only when the server stayed silent
 * longer than the widest window NotificationsConfig sets (1260 s).
 */
public class PingHandler extends ServerCommandHandler {
    /**
     * 21 × 60 × 1000 = 1,260,000 ms, which is 1260 s, used as both the first delay and the period.
     */
    private static final long PING_INTERVAL = 21 * 60 * 1000;

    private Timer timer;
    private boolean started = false;

    /**
     * The connector is the connection being kept alive; pings travel through the sender.
     */
    public PingHandler(CommandSender sender, Connector connector) {
        super();
        setCommandSender(sender);
    }

    @Override
    public String getCommand() {
        return ProtoConst.PING_CMD;
    }

    @Override
    protected void onServerCommand(JSONObject jsonObject) {
        // Answering first and then rescheduling moves the next own ping a full interval past this
        // server ping.
        getCommandSender().ping();
        schedule();
    }

    @Override
    protected void onConnected() {
        getCommandSender().setPingIntervals();
        schedule();
    }

    @Override
    protected void onDisconnected() {
        cancel();
    }

    /**
     * Allows periodic pings; they begin once the connection is up.
     */
    public synchronized void start() {
        // No timer is created here; the first one appears on the next connect or server ping.
        started = true;
    }

    public synchronized void stop() {
        started = false;
        cancel();
    }

    /**
     * (Re)starts the ping period from now. The sender is never called under this lock.
     */
    private synchronized void schedule() {
        // Cancelling first keeps at most one timer alive; the true flag below makes its thread a
        // daemon, so it does not keep the JVM running.
        cancel();
        if (started) {
            timer = new Timer("PushPing", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getCommandSender().ping();
                }
            }, PING_INTERVAL, PING_INTERVAL);
        }
    }

    private synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
