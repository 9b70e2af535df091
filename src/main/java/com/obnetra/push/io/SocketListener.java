/*
 * Callbacks of a SocketEngine. Per connection, at most one of onError and onDisconnect arrives,
 * always after the offline state change, because both are guarded by the same close.
 */
package com.obnetra.push.io;

/**
 * Receives the events of a SocketEngine; all calls come from the engine's own thread, except
 * onStateChanged(offline) from disconnect, which comes from the caller of disconnect.
 */
public interface SocketListener {
	public void onStateChanged(SocketEngine.SocketState state);

	/**
	 * The connection could not be opened or broke; the engine is already offline.
	 */
	public void onError(Exception e);

	/**
	 * The server closed the connection; the engine is already offline.
	 */
	public void onDisconnect();

	/**
	 * The buffer is reused after the call returns; only the first dataLen bytes are valid.
	 */
	public void onDataReceived(byte[] data, int dataLen);
}
