/*
 * Declares the status callbacks a network service can raise for connection, recording, chat,
 * stream and update events. Every method takes no arguments and returns void, so an implementer
 * learns only which event happened. Any data it needs, such as a message text or a stream id, has
 * to be read from elsewhere.
 */
package com.obnetra.android.network.handler;

public interface NetworkServiceHandler {

	public void hideDelayIndication();
	
	public void onCameraStandby();

	public void onConnectionClearText();

	public void onConnectionOffline();

	public void onConnectionOnline();

	public void onConnectionProgress();

	public void onHideRestoringHint();
	
	public void onLocationFixed();

	public void onShowRestoringHint();
	
	public void onVersionBlocked();
	
	public void onYouAreLive();

	public void updateStatus();
	
	public void onSurfaceChanged();

	public void displayMessage();

	public void onClearChatMessage();
	
	public void onChatMessage();

	public void onMemoryFull();

	public void onRecordingStopped();

	public void onRecordingStarted();
	
	public void onSignOff();

	public void allowStreamStop();

	public void enableRecording();
	
	public void streamUuid();
	
	public void keepScreenOnByDefault();
	
	public void showUpdateMessage();
}
