package com.obnetra.stub;

import static com.obnetra.android.nwsignalling.SignallingProtocol.*;

import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.Protocols;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.utilities.Version;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the service's sign-up and sign-in on the edge server (see ServiceStub):
 * register_new_user and register_existing_user answer an activation code or a failure with the
 * error codes MsgLocalizer knows; activation turns the code into a device id and a session;
 * session start takes a known device id; get_user_info and get_all_networks answer from the user;
 * ping is answered OK.
 */
final class SignInEdge {

	static final String PROFILE_URL = "http://vidshare.example/m/u/";
	static final String VERIFICATION_URL = "https://vidshare.example/m/verify_phone";
	static final String STORE_LINK = "market://details?id=com.obnetra.android";
	static final String[] NETWORKS = { "youtube", "facebook", "twitter" };

	private static final int SIGNALLING = Protocols.PROTO_MOBILE_SIGNALING;
	private static final int INVALID_NAME_OR_PASS = 210;
	private static final int NAME_EXISTS = 213;
	private static final int BLANK_NAME = 214;
	private static final int BLANK_PASS = 220;
	private static final int EMAIL_EXISTS = 250;
	private static final int EMAIL_INVALID = 251;

	private SignInEdge() {
	}

	static void register() {
		EdgeServer.onMethod(ACTIVATION_ATTRIBUTE_METHOD_NEW_USER, SignInEdge::registerNewUser);
		EdgeServer.onMethod(ACTIVATION_ATTRIBUTE_METHOD_EXISTING_USER, SignInEdge::registerExistingUser);
		EdgeServer.onOpcode(SIGNALLING, OPCODE_ACTIVATE, SignInEdge::activate);
		EdgeServer.onOpcode(SIGNALLING, OPCODE_SESSION_START, SignInEdge::sessionStart);
		// the client closes the connection after it; nothing is answered
		EdgeServer.onOpcode(SIGNALLING, OPCODE_SESSION_END, (c, p) -> { });
		EdgeServer.onOpcode(SIGNALLING, OPCODE_PING, (c, p) -> c.reply(p, OPCODE_RES_OK));
		EdgeServer.onMethod(ACTIVATION_ATTRIBUTE_METHOD_GET_USER_INFO, SignInEdge::userInfo);
		EdgeServer.onMethod(ACTIVATION_ATTRIBUTE_METHOD_GET_ALL_NETWORKS, SignInEdge::networks);
	}

	private static void registerNewUser(EdgeServer.Connection c, Packet p, Map<String, String> params) throws IOException {
		String login = params.get(ACTIVATION_ATTRIBUTE_LOGIN);
		String password = params.get(ACTIVATION_ATTRIBUTE_PASSWORD);
		String email = params.get(ACTIVATION_ATTRIBUTE_EMAIL);
		if (blank(login)) {
			fail(c, p, BLANK_NAME, "Username can't be blank");
		} else if (blank(password)) {
			fail(c, p, BLANK_PASS, "Password can't be blank");
		} else if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			fail(c, p, EMAIL_INVALID, "Email is invalid");
		} else if (email != null && Accounts.emailTaken(email)) {
			fail(c, p, EMAIL_EXISTS, "Email has already been taken");
		} else {
			User user = Accounts.add(login, password, email, login);
			if (user == null) {
				fail(c, p, NAME_EXISTS, "Username has already been taken");
			} else {
				setPhone(user, params);
				succeed(c, p, user);
			}
		}
	}

	private static void registerExistingUser(EdgeServer.Connection c, Packet p, Map<String, String> params) throws IOException {
		User user = Accounts.find(params.get(ACTIVATION_ATTRIBUTE_LOGIN));
		if (user == null || !user.password.equals(params.get(ACTIVATION_ATTRIBUTE_PASSWORD))) {
			fail(c, p, INVALID_NAME_OR_PASS, "Invalid username or password");
		} else {
			setPhone(user, params);
			succeed(c, p, user);
		}
	}

	/** A number the phone itself reports counts as verified; a typed one does not. */
	private static void setPhone(User user, Map<String, String> params) {
		if (params.containsKey(ACTIVATION_ATTRIBUTE_VALID_PHONE_NUMBER)) {
			user.phone = params.get(ACTIVATION_ATTRIBUTE_VALID_PHONE_NUMBER);
			user.phoneVerified = true;
		} else if (params.containsKey(ACTIVATION_ATTRIBUTE_PHONE_NUMBER)) {
			user.phone = params.get(ACTIVATION_ATTRIBUTE_PHONE_NUMBER);
			user.phoneVerified = false;
		}
	}

	private static void succeed(EdgeServer.Connection c, Packet p, User user) throws IOException {
		c.reply(p, OPCODE_RES_OK, entry("result", "success"), entry(KEY_CODE, Accounts.newActivation(user)));
	}

	private static void fail(EdgeServer.Connection c, Packet p, int code, String message) throws IOException {
		c.reply(p, OPCODE_RES_OK, entry("result", "failure"), entry(KEY_MESSAGE, message),
				entry("errorcode", String.valueOf(code)));
	}

	/** Activation: the code of a register reply in element 2, the client version in element 3. */
	private static void activate(EdgeServer.Connection c, Packet p) throws IOException {
		if (updateRequired(c, p)) {
			return;
		}
		User user = Accounts.activate(string(p, ELEMENT_USER_CODE));
		if (user == null) {
			c.reply(p, OPCODE_RES_ACTIVATION_FAILED);
			return;
		}
		c.user = user;
		c.deviceId = Accounts.newDevice(user);
		c.reply(p, OPCODE_RES_OK, new UuidElement(ELEMENT_SESSION_UUID, UUID.randomUUID()),
				new StringElement(ELEMENT_DEVICE_ID, c.deviceId));
	}

	/** Session start of a signed-in device: its device id in element 0, the client version in 3. */
	private static void sessionStart(EdgeServer.Connection c, Packet p) throws IOException {
		if (updateRequired(c, p)) {
			return;
		}
		String deviceId = string(p, ELEMENT_DEVICE_ID);
		User user = Accounts.ofDevice(deviceId);
		if (user == null) {
			c.reply(p, OPCODE_RES_AUTH_FAILED);
			return;
		}
		c.user = user;
		c.deviceId = deviceId;
		c.reply(p, OPCODE_RES_OK, new UuidElement(ELEMENT_SESSION_UUID, UUID.randomUUID()));
	}

	private static boolean updateRequired(EdgeServer.Connection c, Packet p) throws IOException {
		String required = Accounts.requiredVersion;
		if (required == null || !older(string(p, ELEMENT_CLIENT_SW_VERSION), required)) {
			return false;
		}
		c.reply(p, OPCODE_RES_UPDATE_REQUIRED, new StringElement(ELEMENT_CLIENT_SW_VERSION, required),
				new StringElement(ELEMENT_DOWNLOAD_URL, STORE_LINK));
		return true;
	}

	private static boolean older(String version, String required) {
		try {
			return Version.parseVersion(version).isOlder(Version.parseVersion(required));
		} catch (RuntimeException e) {
			return true;
		}
	}

	private static void userInfo(EdgeServer.Connection c, Packet p, Map<String, String> params) throws IOException {
		User user = c.user;
		c.reply(p, OPCODE_RES_OK, entry(KEY_USER_PROFILE_URL, PROFILE_URL + user.username),
				entry("user_has_verified_phone", String.valueOf(user.phoneVerified)),
				entry("user_phone_verification_url", URLEncoder.encode(VERIFICATION_URL, StandardCharsets.UTF_8)));
	}

	private static void networks(EdgeServer.Connection c, Packet p, Map<String, String> params) throws IOException {
		List<Element> entries = new ArrayList<>();
		entries.add(entry(KEY_RESPONSE, VALUE_OK));
		for (String network : NETWORKS) {
			entries.add(entry(network, String.valueOf(c.user.networks.getOrDefault(network, -1))));
		}
		c.reply(p, OPCODE_RES_OK, entries.toArray(new Element[0]));
	}

	static MapElement entry(String key, String value) {
		return new MapElement(ELEMENT_GENERIC_PARAM, key, value);
	}

	static String string(Packet p, int name) {
		Element e = p.getElement(name);
		return e instanceof StringElement ? ((StringElement) e).getValue() : null;
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
