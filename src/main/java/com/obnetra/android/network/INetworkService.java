package com.obnetra.android.network;

/**
 * <code>Network low level</code> service provider interface
 *
 */
public interface INetworkService {

    /**
     * Determines if the current state allows to process user information
     */
    public boolean processIntentOnConnection();
    
    /**
     * Starts a signalling session with the server.
     */
    void startSession();

    /**
     * Asks the server for the current user's information.
     */
    void requestUserInfo();

    /** 
     * @return true if all {@link NetworkEventListener}s are in paused state
     */
    public boolean allListenersOnPause();

    /**
     * Starts and stops the thread that sends queued packets.
     */
    public void runSenderThread();

    public void stopSenderThread();

    /**
     * Try to connect to signalling server
     * @see {@link Network#connectEdge()}
     */
    public boolean connectEdge();

    public void stop();

}
