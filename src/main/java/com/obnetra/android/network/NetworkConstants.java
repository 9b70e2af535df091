package com.obnetra.android.network;

public interface NetworkConstants {
	
	/**
	 * Log tags shared by the network service classes.
	 */
	public static final String TAG = "NetworkService";
	public static final String LC_TAG = "NetworkServiceLifeCycle";
	
	/**
	 * Used in order to notify android disruption engine about network connectivity 
	 * progress
	 */
	public static final int CONNECTION_PROGRESS = 300; 

    /**
     * User is currently connected to Qik server
     */
    public static final int CONNECTION_ONLINE   = 301;

    /**
     * Client should use this constant to notify his owner (ex., Network Service ant its representation
     * like status bar and user) that client is currently working locally and uploading is
     * put on hold
     */
    public static final int CONNECTION_OFFLINE  = 302;

    /**
     * Start stream onScreenUpdate - upload file 
     */
    public static final int STREAM_UUID = 200;

	/**
	 * Codes used in network notifications alongside the connection states above.
	 */
	public static final int CHAT_MESSAGE = 99;

	public static final int VERSION_BLOCKED = 666;
	public static final int YOU_ARE_LIVE = 668;
			
	public static final int MEMORY_FULL = 800;
}
