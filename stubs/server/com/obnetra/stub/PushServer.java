package com.obnetra.stub;

import com.obnetra.stub.HttpApi.Reply;
import com.obnetra.stub.HttpApi.Request;
import com.obnetra.utils.JSONTextParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the service's push server (see ServiceStub): plain-text JSON commands over TCP, read
 * with the app's own JSONTextParser, on 127.0.0.1 at a port of its own that GET api2/push_hosts
 * announces as the one push host. A client names its device in connect; a device that is not
 * signed in is closed. The server answers from what it holds: presence_subscribe gets the
 * subscriber's contacts (the users of its uploaded contact list) that are connected, and later
 * changes while subscribed; a call (call) sends notification to the callee's connections, and again
 * on each connect until notification_response confirms it; a video shared to a user (each message
 * Mail keeps) sends notification_sharing. sendPing and disconnect send send_ping and disconnect.
 */
public final class PushServer {

	private static final List<Connection> CONNECTIONS = new CopyOnWriteArrayList<>();
	/** Calls by conversation id. */
	private static final Map<String, Call> CALLS = new ConcurrentHashMap<>();
	private static volatile int port;

	private PushServer() {
	}

	static void register() {
		HttpApi.route("GET", "/api2/push_hosts", PushServer::hosts);
	}

	static void start(InetAddress address) throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, address);
		port = server.getLocalPort();
		ServiceStub.serve(server, "push", socket -> new Connection(socket)::run);
	}

	private static Reply hosts(Request request) throws JSONException {
		if (request.user() == null) {
			return Reply.status(401);
		}
		return Reply.json(200, new JSONArray().put(new JSONObject().put("host", "127.0.0.1").put("port", port)));
	}

	/** The user's open connection that connected last, or null. */
	public static Connection connection(String username) {
		List<Connection> of = connections(username);
		return of.isEmpty() ? null : of.get(of.size() - 1);
	}

	/** The port the push server listens on, which push_hosts announces. */
	public static int port() {
		return port;
	}

	/** Sends send_ping to the user's connections. */
	public static void sendPing(String username) {
		send(username, command("send_ping"));
	}

	/** Sends disconnect with the interval (in seconds) to the user's connections and closes them. */
	public static void disconnect(String username, int interval) throws JSONException {
		for (Connection c : connections(username)) {
			c.send(command("disconnect").put("interval", interval));
			c.close();
		}
	}

	/**
	 * Caller calls callee: notification goes to the callee's connections. Returns the call's
	 * conversation id.
	 */
	public static String call(String caller, String callee) {
		Call call = new Call(Accounts.newId(), Accounts.newId(), Accounts.get(caller), Accounts.get(callee));
		CALLS.put(call.convId, call);
		send(callee, call.notification());
		return call.convId;
	}

	/** Whether the callee's device confirmed the call with notification_response. */
	public static boolean confirmed(String convId) {
		Call call = CALLS.get(convId);
		return call != null && call.confirmed;
	}

	/** A video shared to a user (Mail hands on each message): notification_sharing with its timeline entry. */
	static void shared(Mail.Message m) {
		try {
			send(m.recipient.username, Mail.entry(m).put("command", "notification_sharing"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject command(String name) {
		try {
			return new JSONObject().put("command", name);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(String username, JSONObject command) {
		for (Connection c : connections(username)) {
			c.send(command);
		}
	}

	private static List<Connection> connections(String username) {
		List<Connection> of = new ArrayList<>();
		for (Connection c : CONNECTIONS) {
			if (c.user != null && c.user.username.equals(username)) {
				of.add(c);
			}
		}
		return of;
	}

	private static boolean online(User user) {
		return !connections(user.username).isEmpty();
	}

	/** Tells the subscribers who have user among their contacts that it came online or went offline. */
	private static void presenceChanged(User user) {
		boolean online = online(user);
		for (Connection c : CONNECTIONS) {
			if (c.subscribed && c.user != null && contactsOf(c.user).contains(user)) {
				try {
					JSONArray id = new JSONArray().put(ContactListApi.idOf(user));
					c.send(command("presence").put("online", online ? id : new JSONArray())
							.put("offline", online ? new JSONArray() : id));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** The users among the entries of the user's uploaded contact list, as ContactListApi matches them. */
	private static List<User> contactsOf(User user) {
		List<User> contacts = new ArrayList<>();
		for (ContactLists.ContactList list : ContactLists.of(user.username)) {
			for (int i = 0; i < list.contacts.length(); i++) {
				User contact = ContactListApi.userOf(list.contacts.optJSONObject(i));
				if (contact != null) {
					contacts.add(contact);
				}
			}
		}
		return contacts;
	}

	private static final class Call {
		final String convId;
		final String token;
		final User caller;
		final User callee;
		volatile boolean confirmed;

		Call(String convId, String token, User caller, User callee) {
			this.convId = convId;
			this.token = token;
			this.caller = caller;
			this.callee = callee;
		}

		JSONObject notification() {
			try {
				return command("notification").put("token", token).put("conv_client_id", convId)
						.put("caller", caller.username).put("caller_full_name", caller.fullName)
						.put("caller_phone", caller.phone);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** One client connection; user and deviceId are set by its connect command. */
	public static final class Connection {
		public volatile User user;
		public volatile String deviceId;
		/** Whether the client is subscribed to its contacts' presence. */
		public volatile boolean subscribed;
		/** Every command the client sent, in order. */
		public final List<JSONObject> received = new CopyOnWriteArrayList<>();
		final Socket socket;
		private final OutputStream out;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		/** The commands of this name the client sent. */
		public List<JSONObject> received(String command) {
			List<JSONObject> named = new ArrayList<>();
			for (JSONObject c : received) {
				if (command.equals(c.optString("command"))) {
					named.add(c);
				}
			}
			return named;
		}

		void send(JSONObject command) {
			try {
				synchronized (out) {
					out.write(command.toString().getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		void run() {
			CONNECTIONS.add(this);
			JSONTextParser parser = new JSONTextParser();
			try (Socket s = socket) {
				InputStream in = s.getInputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					for (JSONObject command : parser.parse(new String(buffer, 0, len, StandardCharsets.UTF_8))) {
						received.add(command);
						handle(command);
					}
				}
			} catch (IOException | JSONException e) {
				// the connection broke; the client reconnects if it needs to
			} finally {
				CONNECTIONS.remove(this);
				if (user != null) {
					presenceChanged(user);
				}
			}
		}

		private void handle(JSONObject command) throws JSONException, IOException {
			if (user == null && !"connect".equals(command.optString("command"))) {
				return;
			}
			switch (command.optString("command")) {
			case "connect":
				deviceId = command.optString("device_id", null);
				User known = Accounts.ofDevice(deviceId);
				if (known == null) {
					socket.close();
					return;
				}
				user = known;
				presenceChanged(user);
				for (Call call : CALLS.values()) {
					if (call.callee == user && !call.confirmed) {
						send(call.notification());
					}
				}
				break;
			case "presence_subscribe":
				subscribed = true;
				JSONArray online = new JSONArray();
				JSONArray offline = new JSONArray();
				for (User contact : contactsOf(user)) {
					(online(contact) ? online : offline).put(ContactListApi.idOf(contact));
				}
				send(command("presence").put("online", online).put("offline", offline).put("full", true));
				break;
			case "presence_unsubscribe":
				subscribed = false;
				break;
			case "notification_response":
				Call call = CALLS.get(command.optString("conv_client_id"));
				if (call != null && call.token.equals(command.optString("token"))) {
					call.confirmed = true;
				}
				break;
			default:
				// ping and set_ping_params are only kept in received
				break;
			}
		}
	}
}
