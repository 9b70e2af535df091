/*
 * Tracks the outcome of connection attempts so the reconnect logic can choose a delay. A
 * connection that lasted over a minute counts as successful, and a shorter one as bad network. A
 * run of attempts with no success ends in a server-switch status. A host allocation error is
 * reported once and then falls back to FAILED until a connection succeeds.
 */
package com.obnetra.push;

public class ConnectionInfo {
    private static final long MAX_UNSUCCESSFUL_COUNT = 7;
    private static final long MIN_CONNECTION_TIME_FOR_SUCCESS = 60 * 1000; //one minute

    private boolean hostAllocationError = false;

    /**
     * -1 means no successful connection since the last savePreviousConnectionStatus.
     */
    private long connectionSuccessTime = -1;
    private int unsuccessfullCount = 0;

    /**
     * Starts as SUCCESSFULL, so the first host allocation error is reported as such.
     */
    private ConnectionStatus previousConnectionStatus = ConnectionStatus.SUCCESSFULL;

    public static enum ConnectionStatus {SUCCESSFULL, BAD_NETWORK, FAILED, HOST_ALLOCATION_ERROR, SWITCH_SERVER}

    public ConnectionStatus getConnectionStatus() {
        long currentTime = System.currentTimeMillis();

        ConnectionStatus result;

        if (connectionSuccessTime != -1) {
            // Example: a success recorded 45000 ms ago gives BAD_NETWORK, and one recorded 61000
            // ms ago gives SUCCESSFULL.
            boolean successfullConnection = (currentTime - connectionSuccessTime) > MIN_CONNECTION_TIME_FOR_SUCCESS;
            result = successfullConnection ? ConnectionStatus.SUCCESSFULL : ConnectionStatus.BAD_NETWORK;
        } else {
            // Each FAILED or HOST_ALLOCATION_ERROR result increments the counter, so after eight
            // such results the ninth call returns SWITCH_SERVER. It keeps returning that until
            // onServerSwitch or onConnectionSuccess resets the count.
            if (unsuccessfullCount > MAX_UNSUCCESSFUL_COUNT) {
                result = ConnectionStatus.SWITCH_SERVER;
            } else {
                unsuccessfullCount++;
                // Two host allocation errors in a row yield HOST_ALLOCATION_ERROR and then FAILED,
                // because the first is stored as the previous status.
                result = ((hostAllocationError) && !(ConnectionStatus.HOST_ALLOCATION_ERROR.equals(previousConnectionStatus))) ?
                        ConnectionStatus.HOST_ALLOCATION_ERROR : ConnectionStatus.FAILED;
            }
        }

        return result;
    }

    public ConnectionStatus getPreviousConnectionStatus() {
        return previousConnectionStatus;
    }

    public void onServerSwitch() {
        unsuccessfullCount = 0;
    }

    public void onConnectionSuccess() {
        connectionSuccessTime = System.currentTimeMillis();
        unsuccessfullCount = 0;
        hostAllocationError = false;
    }

    public void onHostAllocationError() {
        hostAllocationError = true;
    }


    public void savePreviousConnectionStatus() {
        // Goes through getConnectionStatus, so on the failure path the counter advances again.
        // Clearing the success time afterwards makes the next check count as unsuccessful unless
        // onConnectionSuccess runs first.
        previousConnectionStatus = getConnectionStatus();
        connectionSuccessTime = -1;
    }
}
