/*
 * Server actions the presence state machine asks its owner to perform.
 */
package com.obnetra.android.m2m.service;

public interface PresenceStateMachineCallback {

	public void doSubscribe();
	
	public void doUnsubscribe();
	
	public void scheduleUnsubscribe();
	
	public void cancelUnsubscribe();
}
