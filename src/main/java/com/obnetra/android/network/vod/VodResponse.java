/*
 * Common view of every VoD reply: the facade sets the outcome state, and VodClient reads the
 * abstract getters to choose between polling, playback and error.
 */
package com.obnetra.android.network.vod;

public abstract class VodResponse {
    /**
     * In milliseconds; VodClient waits max(2000, 0.75 × 2000) = 2000 ms for it.
     */
    static final int DEFAULT_ESTIMATION = 2000;

    public static enum State {
        OK,
        BAD_UUID,
        HTTP_EXCEPTION,
        SERVER_ERROR,
        NOT_FOUND,
        BAD_JSON
    }

    private State state;

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public abstract boolean isInProgress();
    public abstract int getProgress();
    public abstract int getEstimation();
    public abstract String getUrl();
    public abstract String getProfile();

    @Override
    public String toString() {
        return "VodResponse{" +
                "state=" + state +
                '}';
    }
}
