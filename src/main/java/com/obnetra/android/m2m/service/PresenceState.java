/*
 * Subscription states that PresenceStateMachine tracks for each presence client id.
 */
package com.obnetra.android.m2m.service;

public enum PresenceState {
	SUBSCRIBED,
	PENDING_UNSUBSCRIPTION,
	UNSUBSCRIBED;
}
