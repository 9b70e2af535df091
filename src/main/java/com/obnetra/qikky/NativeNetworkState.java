/*
 * Connection state of the native engine, received as an ordinal, so the constants must keep their
 * positions 0 to 3.
 */
package com.obnetra.qikky;

/**
 * Connection state of the native engine. The engine reports it by ordinal (QikEngine.netStateChanged),
 * so the order is a contract with the native side (and its stand-in): 0 OFFLINE, 1 CONNECTING,
 * 2 AUTHORIZING, 3 ONLINE.
 */
public enum NativeNetworkState {
	OFFLINE,
	CONNECTING,
	AUTHORIZING,
	ONLINE
}
