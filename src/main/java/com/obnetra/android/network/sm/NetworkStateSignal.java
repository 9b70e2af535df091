package com.obnetra.android.network.sm;

/**
 * Signals that can come in to the network state machine
 */
public enum NetworkStateSignal {

	/**
	 * CONNECT and DISCONNECT come from callers; ERROR and AUTHORIZED report link and session
	 * outcomes.
	 */
	CONNECT 		,
	DISCONNECT 		,

	ERROR   		,
    AUTHORIZED      ,
}
