package com.obnetra.stub;

import com.obnetra.stub.HttpApi.Reply;
import com.obnetra.stub.HttpApi.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the service's video mail (see ServiceStub): the streams shared to a user (Streams
 * hands on each share by SMS or e-mail), which the JSON-RPC qik.timeline.fetch answers from; POST
 * api2/streams/{uuid}/played, which counts a view; and the VOD API of Hosts.vod():
 * api-create-agent, api-create (the 3D profile) and api-status, which transcode a stream it holds
 * for TRANSCODE_MS from the first request and then answer its URL.
 */
public final class Mail {

	/** How long the VOD takes to make a stream playable, from the first create request. */
	static final long TRANSCODE_MS = 1000;
	static final String PROFILE = "mp4-mob-high";
	static final String PROFILE_3D = "mp4-mob-high-3d";
	static final String VOD_FILES = "http://media.vidshare.example/vod/files/";

	/** A stream shared to a user: one entry of the user's timeline. */
	public static final class Message {
		public final String uuid;
		public final User sender;
		public final User recipient;
		/** The shared stream; null for one a test put in directly. */
		final Streams.Stream stream;
		private final String title;
		/** Whole seconds, as the timeline's created_at carries it. */
		public final long createdAt;
		public final String sharingKey;
		/** Plays reported by the recipient. */
		public volatile int views;

		Message(String uuid, Streams.Stream stream, User sender, User recipient, String title, long createdAt) {
			this.uuid = uuid;
			this.stream = stream;
			this.sender = sender;
			this.recipient = recipient;
			this.title = title;
			this.createdAt = createdAt / 1000 * 1000;
			this.sharingKey = Accounts.newId();
		}

		/** A stream's title may come after its share. */
		public String title() {
			return stream == null ? title : stream.title == null ? "" : stream.title;
		}
	}

	private static final List<Message> MESSAGES = new CopyOnWriteArrayList<>();
	/** The time the VOD was first asked for each stream. */
	private static final Map<String, Long> TRANSCODING = new ConcurrentHashMap<>();

	private Mail() {
	}

	static void register() {
		HttpApi.rpc("qik.timeline.fetch", Mail::timeline);
		HttpApi.route("POST", "/api2/streams/([0-9a-f]{32})/played", Mail::played);
		HttpApi.route("GET", "/vod/api-create-agent", r -> vod(r, true));
		HttpApi.route("GET", "/vod/api-create", r -> vod(r, false));
		HttpApi.route("GET", "/vod/api-status", r -> vod(r, false));
	}

	/**
	 * Streams.share hands every share here: one by SMS or e-mail reaches the users its recipients
	 * name (by username, verified phone number or e-mail address, separated by commas or semicolons).
	 */
	static void shared(Streams.Stream stream, String network, String recipients) {
		if (("sms".equals(network) || "email".equals(network)) && recipients != null) {
			for (String name : recipients.split("[,;]")) {
				User user = user(name.trim());
				if (user != null) {
					Message m = new Message(stream.uuid, stream, stream.owner, user, null, System.currentTimeMillis());
					MESSAGES.add(m);
					PushServer.shared(m);
				}
			}
		}
	}

	private static User user(String name) {
		User user = Accounts.find(name);
		for (User u : Accounts.all()) {
			if (user == null && ((u.phoneVerified && name.equals(u.phone)) || name.equalsIgnoreCase(u.email))) {
				user = u;
			}
		}
		return user;
	}

	/**
	 * Test-only: mail from another user, which the phone under test, signed in as the recipient,
	 * cannot send itself (that path is Streams' share by SMS or e-mail). No stream is uploaded.
	 */
	public static Message share(String sender, String recipient, String title, long createdAt) {
		Message m = new Message(Accounts.newId(), null, Accounts.get(sender), Accounts.get(recipient), title, createdAt);
		MESSAGES.add(m);
		PushServer.shared(m);
		return m;
	}

	/** The user's mail, newest first, without streams their owners deleted. */
	public static List<Message> of(String username) {
		List<Message> mail = new ArrayList<>();
		for (Message m : MESSAGES) {
			if (m.recipient.username.equals(username) && (m.stream == null || Streams.get(m.uuid) != null)) {
				mail.add(m);
			}
		}
		mail.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
		return mail;
	}

	public static Message find(String uuid) {
		for (Message m : MESSAGES) {
			if (m.uuid.equals(uuid)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * params: ["null", username, offset, count, [], ["shared"], "none", date or "none", direction].
	 * The answer holds one list: the user's entries, newest first. The direction places the date in
	 * that list: "before" takes the entries ahead of it (newer), "after" those past it (older); the
	 * app refreshes with "before" its last fetch and loads older mail "after" its oldest message.
	 */
	private static Reply timeline(Request request, JSONArray params) throws Exception {
		User user = request.user();
		if (user == null || !user.username.equals(params.optString(1))) {
			return Reply.status(401);
		}
		String date = params.optString(7, "none");
		long bound = "none".equals(date) ? 0 : format().parse(date).getTime();
		boolean newer = "before".equals(params.optString(8));
		List<Message> entries = new ArrayList<>();
		for (Message m : of(user.username)) {
			if (bound == 0 || (newer ? m.createdAt > bound : m.createdAt < bound)) {
				entries.add(m);
			}
		}
		JSONArray list = new JSONArray();
		for (int i = params.optInt(2); i < entries.size() && list.length() < params.optInt(3); i++) {
			list.put(entry(entries.get(i)));
		}
		return Reply.json(200, new JSONArray().put(list));
	}

	/** A timeline entry as the app's Timeline.parseTimelineStream reads it. */
	public static JSONObject entry(Message m) throws JSONException {
		return new JSONObject()
				.put("stream", new JSONObject().put("filename", m.uuid).put("title", m.title())
						.put("country", "null").put("city", "null"))
				.put("user", new JSONObject().put("full_name", m.sender.fullName).put("username", m.sender.username))
				.put("created_at", format().format(new Date(m.createdAt)))
				.put("sharing_key", m.sharingKey)
				.put("view_count", m.views)
				.put("subject_users", new JSONArray().put(new JSONObject().put("username", m.recipient.username)));
	}

	/** form sharing_link (optional): the share the play came through. */
	private static Reply played(Request request) {
		User user = request.user();
		if (user == null) {
			return Reply.status(401);
		}
		String link = request.form().get("sharing_link");
		boolean found = false;
		for (Message m : MESSAGES) {
			if (m.uuid.equals(request.match.group(1))) {
				found = true;
				if (m.recipient == user && (link == null || link.equals(m.sharingKey))) {
					m.views++;
				}
			}
		}
		return Reply.status(found ? 200 : 404);
	}

	/** create-agent answers the archived file; api-create and api-status answer a list of files. */
	private static Reply vod(Request request, boolean agent) throws JSONException {
		String uuid = request.query.get("assetId");
		if (uuid == null || (find(uuid) == null && Streams.get(uuid) == null)) {
			return Reply.status(404);
		}
		String profile = request.query.getOrDefault("profile", PROFILE);
		long left = TRANSCODING.computeIfAbsent(uuid, u -> System.currentTimeMillis()) + TRANSCODE_MS
				- System.currentTimeMillis();
		String url = VOD_FILES + uuid + (PROFILE_3D.equals(profile) ? "-3d" : "") + ".mp4";
		int progress = (int) Math.min(99, 100 - left * 100 / TRANSCODE_MS);
		JSONObject reply = new JSONObject().put("assetId", uuid);
		if (agent) {
			JSONObject archived = new JSONObject().put("profile", profile);
			if (left > 0) {
				archived.put("process", new JSONObject().put("progress", progress));
			} else {
				archived.put("url", url);
			}
			return Reply.json(200, reply.put("isLive", false).put("archived", archived));
		}
		JSONObject file = new JSONObject().put("profileName", profile);
		if (left > 0) {
			file.put("status", "running").put("progress", progress).put("estimation", (left + 999) / 1000);
		} else {
			file.put("status", "done").put("url", url);
		}
		return Reply.json(200, reply.put("files", new JSONArray().put(file)));
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}
}
