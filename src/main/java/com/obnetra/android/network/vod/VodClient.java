package com.obnetra.android.network.vod;

import android.content.Context;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.StringUtils;

/*
    What the VoD client should make is send 'api-create' request, and keep on checking 'api-status' while the response is in
    progress - answer regarding status and progress can be found in 'files/0/status' and 'files/0/progress'
    Once ready the response returns data in 'files/0/url' so it can be used for playback
 */
@SuppressWarnings("FieldCanBeLocal")
public class VodClient {
    private static final String TAG = VodClient.class.getSimpleName();

    /**
     * Polling waits between 2 and 10 seconds between status requests.
     */
    private static final int MIN_TIMEOUT = 2 * 1000;
    private static final int MAX_TIMEOUT = 10 * 1000;
    /**
     * Limits the total number of processed responses, the create reply included, so at most 9
     * status requests follow it.
     */
    private final static int RETRIES = 10;

    private VodClientCallbackHandler handler;
    private VodFacade vod;

    /**
     * Volatile because the loop reads it while stop() may clear it from the interrupt path.
     */
    private volatile boolean active;
    int retryCtr;

    public static interface VodClientCallbackHandler {
        public void waitingForResponse();
        public void waitingForTranscoding(int estimate);
        public void error(VodClientCallbackHandler.ErrorType et);
        public void ready(String url);

        public enum ErrorType {
            CLIENT,
            HTTP_EXCEPTION,
            SERVER_ERROR,
            NOT_FOUND
        }
    }

    public VodClient(Context context, VodClientCallbackHandler handler, VodFacade vod) {
        this.handler    = handler;
        this.vod        = vod;
        this.active     = true;
    }

    public void start(String uuid) {
        // A client is single-use: once stopped or finished it cannot be started again.
        if (!active) throw new IllegalStateException("VodClient has been terminated");

        handler.waitingForResponse();
        retryCtr = 0;
        QLog.d(TAG, "Sending 'api-create-agent' request...");
        VodResponse response = vod.createRequest(uuid);
        processResponse(response);
        // The profile from the create reply selects which file every later status request asks
        // about.
        String profile = response.getProfile();

        QLog.d(TAG, "Client still active: " + active);

        try {
            // The loop ends on a final state (active cleared), interruption, or after RETRIES
            // responses; hitting the limit sends no callback.
            while (active && retryCtr < RETRIES) {
                QLog.d(TAG, "Transcoding estimation: " + response.getEstimation());
                int sleepTime = calculateSleepTime(response.getEstimation());
                // sleep for some time after which next call can be made
                QLog.d(TAG, "Sleeping for " + sleepTime + "ms until next request");
                Thread.sleep(sleepTime);

                QLog.d(TAG, "Sending 'api-status' request for profile '" + profile + "'");
                response = vod.statusRequest(uuid, profile);
                processResponse(response);

                QLog.d(TAG, "Client still active: " + active);
            }
        } catch (InterruptedException ioe) {
            QLog.d(TAG, "Thread was interrupted, shutting down...");
            stop();
        }
    }

    private int calculateSleepTime(int estimation) {
        // Waits three quarters of the estimate, clamped to 2 to 10 seconds, e.g. 2000 ms gives
        // 2000, 8000 gives 6000, 20000 gives 10000.
        return Math.max(MIN_TIMEOUT, (int) Math.min(MAX_TIMEOUT, (0.75 * estimation)));
    }


    /*
        Processes response polled from VoD service and reports its state to the handler.
        Any final state (ready, or an error) deactivates the client, which ends the polling loop in start().
     */

    private void processResponse(VodResponse response) {
        // Counted before the state check, so error responses also use up a retry.
        retryCtr++;

        switch (response.getState()) {
            case OK:
                // Checks for a pending interrupt before touching the handler, since stop() nulls
                // it.
                stopOnInteruption();
                if (!active) {
                    // interrupted: the handler has been released
                    break;
                }

                QLog.d(TAG, "Response received: OK, in progress: " + response.isInProgress());

                if (response.isInProgress()) {
                    // we check with server that is still in progress
                    handler.waitingForTranscoding(response.getEstimation());
                } else {
                    // final check - check if we can use URL
                    String url = response.getUrl();
                    QLog.d(TAG, "Passing URL: " + url);

                    if (!StringUtils.isBlank(url)) {
                        // After any final state active is false, so the polling loop exits without
                        // further requests.
                        handler.ready(response.getUrl());
                    } else {
                        QLog.w(TAG, "URL is empty!");
                        handler.error(VodClientCallbackHandler.ErrorType.CLIENT);
                    }
                    active = false;
                }
                break;
            case BAD_UUID:
                QLog.d(TAG, "Response received: BAD_UUID");
                handler.error(VodClientCallbackHandler.ErrorType.CLIENT);
                active = false;
                break;
            case HTTP_EXCEPTION:
                QLog.d(TAG, "Response received: HTTP_EXCEPTION");
                handler.error(VodClientCallbackHandler.ErrorType.HTTP_EXCEPTION);
                active = false;
                break;
            case SERVER_ERROR:
                QLog.d(TAG, "Response received: SERVER_ERROR");
                handler.error(VodClientCallbackHandler.ErrorType.SERVER_ERROR);
                active = false;
                break;
            case NOT_FOUND:
                QLog.d(TAG, "Response received: NOT_FOUND");
                handler.error(VodClientCallbackHandler.ErrorType.NOT_FOUND);
                active = false;
                break;
            case BAD_JSON:
                QLog.d(TAG, "Response received: BAD_JSON");
                handler.error(VodClientCallbackHandler.ErrorType.SERVER_ERROR);
                active = false;
                break;
        }
    }

    private void stopOnInteruption() {
        try {
            // A zero sleep throws at once if the thread's interrupt flag is set, turning a pending
            // interrupt into a stop.
            Thread.sleep(0);
        } catch (InterruptedException e) {
            stop();
        }
    }

    private void stop() {
        // Drops references to the handler and facade; afterwards, any later callback through
        // handler would throw.
        handler = null;
        vod = null;
        active = false;
    }
}
