package com.obnetra.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A user account of the service stand-in (see ServiceStub). Parts that keep more per user hold it
 * in their own classes, keyed by username.
 */
public final class User {

	public final String username;
	public final String password;
	public final String email;
	public volatile String fullName;
	public volatile String phone;
	public volatile boolean phoneVerified;
	/** Paying user; only ServiceStub.upgrade sets it. */
	public volatile boolean premium;
	/** Videos this user has uploaded, counted against the free limit. */
	public volatile int uploads;
	/** Social network name to its availability as get_all_networks reports it; -1 when not linked. */
	public final Map<String, Integer> networks = new ConcurrentHashMap<>();

	public User(String username, String password, String email, String fullName) {
		this.username = username;
		this.password = password;
		this.email = email;
		this.fullName = fullName;
	}
}
