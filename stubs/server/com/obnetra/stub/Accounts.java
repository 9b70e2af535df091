package com.obnetra.stub;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accounts of the service stand-in (see ServiceStub): users by name, the devices signed in to
 * them (the device id the app sends as X-Qik-Device-Id and at session start), pending activation
 * codes and remember tokens.
 */
public final class Accounts {

	/** Clients older than this get UPDATE_REQUIRED at activation; null for none. */
	static volatile String requiredVersion;

	private static final Map<String, User> USERS = new ConcurrentHashMap<>();
	private static final Map<String, User> DEVICES = new ConcurrentHashMap<>();
	private static final Map<String, User> ACTIVATIONS = new ConcurrentHashMap<>();
	private static final Map<String, User> TOKENS = new ConcurrentHashMap<>();
	private static final SecureRandom RANDOM = new SecureRandom();

	private Accounts() {
	}

	/** Adds a user; null if the name is taken. */
	public static User add(String username, String password, String email, String fullName) {
		User user = new User(username, password, email, fullName);
		return USERS.putIfAbsent(username, user) == null ? user : null;
	}

	public static User find(String username) {
		return username == null ? null : USERS.get(username);
	}

	public static User get(String username) {
		User user = find(username);
		if (user == null) {
			throw new IllegalArgumentException("no user " + username);
		}
		return user;
	}

	public static boolean emailTaken(String email) {
		for (User user : USERS.values()) {
			if (email.equalsIgnoreCase(user.email)) {
				return true;
			}
		}
		return false;
	}

	static Iterable<User> all() {
		return USERS.values();
	}

	public static User ofDevice(String deviceId) {
		return deviceId == null ? null : DEVICES.get(deviceId);
	}

	public static User ofToken(String token) {
		return token == null ? null : TOKENS.get(token);
	}

	/** A one-time code the client activates its device with. */
	static String newActivation(User user) {
		return put(ACTIVATIONS, user);
	}

	static User activate(String code) {
		return code == null ? null : ACTIVATIONS.remove(code);
	}

	static String newDevice(User user) {
		return put(DEVICES, user);
	}

	static String newToken(User user) {
		return put(TOKENS, user);
	}

	private static String put(Map<String, User> map, User user) {
		String id = newId();
		map.put(id, user);
		return id;
	}

	/** 32 hex digits. */
	static String newId() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}
}
