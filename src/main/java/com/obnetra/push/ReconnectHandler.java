/*
 * Schedules reconnect attempts on a java.util.Timer with exponential backoff driven by
 * ConnectionInfo's status. Three states govern it. start moves stopped to unscheduled with a fresh
 * Timer, requestReconnect moves unscheduled to scheduled, and the timer task moves back to
 * unscheduled before calling connect. stop cancels the Timer and returns to stopped. Requests are
 * ignored while stopped or already scheduled, so at most one retry is pending. User activity can
 * cut a long wait short, and a successful connection discards a pending retry.
 */
package com.obnetra.push;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedule reconnect on various network events. for example user activity or network change.
 */
class ReconnectHandler {
    /**
     * Ceiling in milliseconds for both increaseInterval and normalizeInterval.
     */
    private static final long MAX_RETRY_INTERVAL = 60 * 1000000;
    private static final long INITIAL_RETRY_INTERVAL = 5000;
    private static final long FORCE_RETRY_INTERVAL = 1000;
    /**
     * Standard deviation of the added noise in milliseconds, since nextGaussian has deviation 1.
     */
    private static final double JITTER = 0.11962656472;
    private static final Logger logger = LoggerFactory.getLogger(NotificationConstants.TAG);
    /**
     * Shared by every instance and seeded from the clock.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    private Timer timer;
    private ReconnectState state = ReconnectState.stopped;


    /**
     * Last delay used; it carries across requests so each failure builds on the previous delay.
     */
    private long retryInterval = INITIAL_RETRY_INTERVAL;

    /**
     * Adds gaussian jitter to the interval, capped at MAX_RETRY_INTERVAL.
     */
    private static long normalizeInterval(long interval) {
        // Example: interval 5000 with a sample of 1.0 gives round(5000.1196) = 5000.
        long result = Math.round(random.nextGaussian() * JITTER + interval);
        return Math.min(MAX_RETRY_INTERVAL, result);
    }

    /**
     * Time the current schedule began, or 0 when not scheduled; isForceReconnectRequired measures
     * from it.
     */
    private long scheduleStartTime;

    enum ReconnectState {
        stopped, unscheduled, scheduled
    }

    private synchronized boolean isScheduled() {
        return this.state == ReconnectState.scheduled;
    }

    protected synchronized boolean isStopped() {
        return this.state == ReconnectState.stopped;
    }

    protected synchronized ReconnectState getState() {
        return this.state;
    }

    private synchronized void setState(ReconnectState state) {
        this.state = state;
        if (ReconnectState.scheduled.equals(state)) {
            scheduleStartTime = System.currentTimeMillis();
        } else {
            scheduleStartTime = 0;
        }
        logger.info("set state: " + state);
    }

    /**
     * there is no need for reconnect because connection established.
     */
    synchronized void onConnected() {
        // Stop then start cancels the pending task and leaves a fresh Timer in the unscheduled
        // state, ready for the next request.
        if (isScheduled()) {
            logger.warning("Stopping recconnect handler because of connect event");
            stop();
            start();
        }
    }

    synchronized void start() {
        if (isStopped()) {
            // A cancelled Timer accepts no new tasks, so each start after stop needs a new one.
            timer = new Timer();
            setState(ReconnectState.unscheduled);
        }
    }

    synchronized void stop() {
        // Only a non-stopped handler has a live timer to cancel, and cancelling also drops the
        // pending task.
        if (!isStopped())
            timer.cancel();
        setState(ReconnectState.stopped);
    }

    synchronized void onUserActivity(Connector connector, ConnectionInfo ci) {
        // A retry that has waited more than 1000 ms is replaced by one due in about 1000 ms; a
        // retry scheduled less than a second ago is left alone.
        if (isScheduled() && isForceReconnectRequired()) {
            stop();
            start();
            requestReconnect(connector, ci, true);
        }
    }

    private boolean isForceReconnectRequired() {
        return (System.currentTimeMillis() - scheduleStartTime) > FORCE_RETRY_INTERVAL;
    }

    synchronized void requestReconnect(Connector connector, ConnectionInfo ci) {
        requestReconnect(connector, ci, false);
    }

    /**
     * @param immediate reconnect after FORCE_RETRY_INTERVAL instead of the backoff interval
     */
    synchronized private void requestReconnect(final Connector connector, ConnectionInfo ci, boolean immediate) {

        logger.info("RequestReconnect handler state: " + getState());
        // Together with the stopped check, this keeps at most one task on the timer.
        if (isScheduled()) {
            logger.error("reconnect already scheduled");
            return;
        }

        if (isStopped()) {
            logger.error("reconnect handler stopped");
            return;
        }

        if (immediate) {
            // The forced path skips the backoff switch, but savePreviousConnectionStatus still
            // reads and records the status and clears the success time.
            retryInterval = normalizeInterval(FORCE_RETRY_INTERVAL);
            ci.savePreviousConnectionStatus();
        } else {
            ConnectionInfo.ConnectionStatus status = ci.getConnectionStatus();
            ci.savePreviousConnectionStatus();

            // Raises a short forced interval back to the base, so after a forced retry of about
            // 1000 ms the next failure grows from 5000.
            if (retryInterval < INITIAL_RETRY_INTERVAL)
                retryInterval = INITIAL_RETRY_INTERVAL;

            /*
			 * Simple exponential backoff: failed or unstable connections
			 * multiply the delay by Math.E, a successful connection or a
			 * host allocation error resets it to the initial interval.
			 */

            switch (status) {
                // From 5000, a failure gives round(5000 × e) = 13591, then 36945, and so on until
                // MAX_RETRY_INTERVAL.
                case BAD_NETWORK:
                case FAILED:
                case SWITCH_SERVER:
                    //multiple connection errors (see MAX_UNSUCCESSFUL_COUNT)
                    retryInterval = increaseInterval(retryInterval);
                    retryInterval = normalizeInterval(retryInterval);

                    break;
                case HOST_ALLOCATION_ERROR:
                    // A host allocation error restarts from the base delay instead of growing it.
                    retryInterval = normalizeInterval(INITIAL_RETRY_INTERVAL);
                    break;
                case SUCCESSFULL:
                    //normalize connection time
                    retryInterval = normalizeInterval(INITIAL_RETRY_INTERVAL);
                    break;
                default:
                    assert false : "not allowed reconnect state";
                    break;
            }
        }

        setState(ReconnectState.scheduled);

        logger.info("Rescheduling connection in " + retryInterval + "ms");

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Marks the state unscheduled before connecting, so a failure reported during
                // connect can schedule the next retry.
                setState(ReconnectState.unscheduled);
                connector.connect();
            }
        }, retryInterval);
    }

    private long increaseInterval(long retryInterval) {
        // Multiplies by e, rounds to whole milliseconds and caps at MAX_RETRY_INTERVAL.
        return Math.min(MAX_RETRY_INTERVAL, Math.round(retryInterval * Math.E));
    }
}
