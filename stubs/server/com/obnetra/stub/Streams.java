package com.obnetra.stub;

import static com.obnetra.android.nwsignalling.SignallingProtocol.*;

import com.obnetra.android.network.ParsedRLE;
import com.obnetra.android.nwmedia.MediaProtocol;
import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.Protocols;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.stub.HttpApi.Reply;
import com.obnetra.stub.HttpApi.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the service's video store (see ServiceStub). On the edge server: stream and file
 * start, the AV and data packets of the connection's current stream, stream and file end, close
 * asset conditionally (the delivery report), the title and other attributes, privacy, delete,
 * sharing to a social network, by SMS and by e-mail, and autoshare. On the HTTP API: GET
 * api2/streams/{uuid} and the social networks list devices/{id}/networks.edge. A stream keeps its
 * packets by ref id and is written in that order to target/streams/{uuid}.mp4 (or .3gp), which is
 * the recorded file again: the app numbers the file's head 0 and what follows from 1.
 */
public final class Streams {

	static final File DIR = new File("target/streams");

	/** A stream as the service keeps it. */
	public static final class Stream {
		public final String uuid;
		public final User owner;
		public final boolean live;
		/** Started as a file upload (a file the app did not record), not as a stream. */
		public final boolean file;
		public final String contentType;
		public volatile String title;
		public volatile String privacy;
		/** Packet payloads by ref id. */
		public final SortedMap<Integer, byte[]> packets = new ConcurrentSkipListMap<>();
		/** Ref ids in the order the packets arrived. */
		public final List<Integer> arrivals = new CopyOnWriteArrayList<>();
		/** Other attributes the app set: location, network info. */
		public final Map<String, String> attributes = new ConcurrentHashMap<>();
		/** "network: message", "sms: recipients" or "email: recipients", in order. */
		public final List<String> shares = new CopyOnWriteArrayList<>();
		/** The delivery report found every packet the app has. */
		public volatile boolean complete;

		Stream(String uuid, User owner, boolean live, boolean file, String contentType, String privacy) {
			this.uuid = uuid;
			this.owner = owner;
			this.live = live;
			this.file = file;
			this.contentType = contentType;
			this.privacy = privacy;
		}

		public File file() {
			return new File(DIR, uuid + ("video/3gpp".equals(contentType) ? ".3gp" : ".mp4"));
		}

		/** The bytes held without a gap from the start: the payloads of ref ids 0, 1, ... */
		int bytes() {
			int size = 0;
			for (int refId = 0; packets.containsKey(refId); refId++) {
				size += packets.get(refId).length;
			}
			return size;
		}

		synchronized void write() throws IOException {
			DIR.mkdirs();
			try (OutputStream out = new FileOutputStream(file())) {
				for (byte[] payload : packets.values()) {
					out.write(payload);
				}
			}
		}
	}

	private static final Map<String, Stream> STREAMS = new ConcurrentHashMap<>();
	/** The stream each connection sends packets of, from its start to its end. */
	private static final Map<EdgeServer.Connection, Stream> CURRENT = Collections.synchronizedMap(new WeakHashMap<>());
	/** Streams by device and the short id the device gave them. */
	private static final Map<String, Stream> SHORT_IDS = new ConcurrentHashMap<>();
	/** Autoshare per user and network. */
	private static final Map<String, Boolean> AUTOSHARE = new ConcurrentHashMap<>();

	private static final int SIGNALLING = Protocols.PROTO_MOBILE_SIGNALING;

	private Streams() {
	}

	static void register() {
		EdgeServer.onOpcode(SIGNALLING, OPCODE_STREAM_START, Streams::start);
		EdgeServer.onOpcode(SIGNALLING, OPCODE_FILE_START, Streams::start);
		EdgeServer.onOpcode(SIGNALLING, OPCODE_STREAM_END, Streams::end);
		EdgeServer.onOpcode(SIGNALLING, OPCODE_FILE_STOP, Streams::end);
		EdgeServer.onOpcode(SIGNALLING, OPCODE_CLOSE_ASSET_CONDITIONALLY, Streams::closeAsset);
		EdgeServer.onOpcode(Protocols.PROTO_MOBILE_MEDIA, MediaProtocol.OPCODE_AV_DATA_PACKET << 8, Streams::packet);
		EdgeServer.onOpcode(Protocols.PROTO_MOBILE_MEDIA, MediaProtocol.OPCODE_DATA_PACKET << 8, Streams::packet);
		EdgeServer.onMethod(STREAM_ATTRIBUTE_TITLE, Streams::attribute);
		EdgeServer.onMethod("command", Streams::attribute);
		EdgeServer.onMethod("network_info", Streams::attribute);
		EdgeServer.onMethod(ACTIVATION_ATTRIBUTE_METHOD_SET_PRIVACY, Streams::privacy);
		EdgeServer.onMethod(ACTIVATION_ATTRIBUTE_METHOD_DELETE, Streams::delete);
		EdgeServer.onMethod(ACTIVATION_ATTRIBUTE_METHOD_SHARE, Streams::share);
		EdgeServer.onMethod(ACTIVATION_ATTRIBUTE_METHOD_SHARE_BY_SMS, (c, p, params) -> share(c, p, "sms", params.get("recipients")));
		EdgeServer.onMethod(ACTIVATION_ATTRIBUTE_METHOD_SHARE_BY_EMAIL, (c, p, params) -> share(c, p, "email", params.get("recipients")));
		HttpApi.route("GET", "/api2/streams/([0-9a-f]{32})", Streams::info);
		HttpApi.route("GET", "/api2/devices/([^/]+)/networks.edge", Streams::networks);
	}

	/** The stream with this uuid, or null when there is none or it was deleted. */
	public static Stream get(String uuid) {
		return STREAMS.get(uuid);
	}

	/** Whether the user has autoshare to the network on. */
	public static boolean autoshare(String username, String network) {
		return AUTOSHARE.getOrDefault(username + "/" + network, false);
	}

	/** Stream or file start: a stream the app already has a uuid of goes on, any other is new. */
	private static void start(EdgeServer.Connection c, Packet p) throws IOException {
		Element id = p.getElement(ELEMENT_STREAM_UUID);
		Stream s = id instanceof UuidElement ? STREAMS.get(id.toString()) : null;
		if (s == null) {
			String uuid = id instanceof UuidElement ? id.toString() : new UuidElement(ELEMENT_STREAM_UUID, UUID.randomUUID()).toString();
			Element type = p.getElement(ELEMENT_CONTENT_TYPE);
			s = new Stream(uuid, c.user, p.getElement(ELEMENT_NOT_LIVE_STREAM) == null && p.getOpcode() == OPCODE_STREAM_START,
					p.getOpcode() == OPCODE_FILE_START, type instanceof StringElement ? ((StringElement) type).getValue() : "video/mp4",
					attribute(p, STREAM_ATTRIBUTE_PRIVACY));
			STREAMS.put(uuid, s);
			c.user.uploads++;
		}
		Element shortId = p.getElement(ELEMENT_SHORT_ASSET_ID);
		if (shortId instanceof ShortElement) {
			SHORT_IDS.put(c.deviceId + "/" + ((ShortElement) shortId).getValue(), s);
		}
		CURRENT.put(c, s);
		c.reply(p, OPCODE_RES_OK, new UuidElement(ELEMENT_STREAM_UUID, s.uuid));
	}

	private static void packet(EdgeServer.Connection c, Packet p) throws IOException {
		Stream s = CURRENT.get(c);
		Element payload = p.getElement(MediaProtocol.ELEMENT_MEDIA_PAYLOAD);
		if (s != null && payload instanceof BlobElement) {
			s.packets.put(p.getRefId(), ((BlobElement) payload).getData());
			s.arrivals.add(p.getRefId());
		}
	}

	private static void end(EdgeServer.Connection c, Packet p) throws IOException {
		Stream s = CURRENT.remove(c);
		if (s != null) {
			String privacy = attribute(p, STREAM_ATTRIBUTE_PRIVACY);
			if (privacy != null) {
				s.privacy = privacy;
			}
			s.write();
		}
		c.reply(p, OPCODE_RES_OK);
	}

	/**
	 * The app lists the ref ids it has sent, or for a file upload the byte offsets of the file;
	 * complete when every one arrived, else incomplete. Both answers carry the ref ids the service
	 * holds, from which the app marks which of its packets to send again.
	 */
	private static void closeAsset(EdgeServer.Connection c, Packet p) throws IOException {
		Element id = p.getElement(ELEMENT_STREAM_UUID);
		Element shortId = p.getElement(ELEMENT_SHORT_ASSET_ID);
		Stream s = id instanceof UuidElement ? STREAMS.get(id.toString())
				: shortId instanceof ShortElement ? SHORT_IDS.get(c.deviceId + "/" + ((ShortElement) shortId).getValue()) : null;
		if (s == null) {
			c.reply(p, OPCODE_RES_STREAM_DOES_NOT_EXIST);
			return;
		}
		Element report = p.getElement(ELEMENT_STREAM_DELIVERY_REPORT);
		boolean complete = true;
		int bytes = s.bytes();
		for (int[] run : runs(report instanceof BlobElement ? ((BlobElement) report).getData() : null)) {
			if (s.file) {
				complete &= run[1] <= bytes;
			} else {
				for (int refId = run[0]; refId < run[1]; refId++) {
					complete &= s.packets.containsKey(refId);
				}
			}
		}
		if (complete) {
			s.complete = true;
			s.write();
		}
		int[] held = new int[s.packets.size()];
		int i = 0;
		for (int refId : s.packets.keySet()) {
			held[i++] = refId;
		}
		Element ours = (held.length == 0 ? ParsedRLE.getEmpty() : ParsedRLE.fromIntArray(held))
				.toBlob(ELEMENT_STREAM_DELIVERY_REPORT);
		c.reply(p, complete ? OPCODE_RES_OK : OPCODE_RES_ASSET_INCOMPLETE, id != null ? id : shortId, ours);
	}

	/**
	 * The present runs of a run-length list, each as {first, end}: a width byte, then counts of
	 * present and absent ids (or offsets) in turn.
	 */
	private static List<int[]> runs(byte[] rle) {
		List<int[]> runs = new ArrayList<>();
		int next = 0;
		boolean present = true;
		for (int i = 1; rle != null && i + rle[0] <= rle.length; i += rle[0]) {
			int count = 0;
			for (int j = 0; j < rle[0]; j++) {
				count = count << 8 | rle[i + j] & 0xff;
			}
			if (present) {
				runs.add(new int[] { next, next + count });
			}
			next += count;
			present = !present;
		}
		return runs;
	}

	/** The stream a generic message names, if it is the user's; otherwise answers that it does not exist. */
	private static Stream stream(EdgeServer.Connection c, Packet p) throws IOException {
		Element id = p.getElement(ELEMENT_STREAM_UUID);
		Stream s = id instanceof UuidElement ? STREAMS.get(id.toString()) : null;
		if (s == null || s.owner != c.user) {
			c.reply(p, OPCODE_RES_STREAM_DOES_NOT_EXIST);
			return null;
		}
		return s;
	}

	private static void attribute(EdgeServer.Connection c, Packet p, Map<String, String> params) throws IOException {
		Stream s = stream(c, p);
		if (s != null) {
			if (params.containsKey(STREAM_ATTRIBUTE_TITLE)) {
				s.title = params.get(STREAM_ATTRIBUTE_TITLE);
			} else {
				s.attributes.putAll(params);
			}
			c.reply(p, OPCODE_RES_OK);
		}
	}

	private static void privacy(EdgeServer.Connection c, Packet p, Map<String, String> params) throws IOException {
		Stream s = stream(c, p);
		if (s != null) {
			s.privacy = params.get(STREAM_ATTRIBUTE_PRIVACY);
			c.reply(p, OPCODE_RES_OK);
		}
	}

	private static void delete(EdgeServer.Connection c, Packet p, Map<String, String> params) throws IOException {
		Stream s = stream(c, p);
		if (s != null) {
			STREAMS.remove(s.uuid);
			s.file().delete();
			c.reply(p, OPCODE_RES_OK);
		}
	}

	/** Sharing a stream to a network, or without a stream the autoshare setting of a network. */
	private static void share(EdgeServer.Connection c, Packet p, Map<String, String> params) throws IOException {
		String network = params.get(ACTIVATION_ATTRIBUTE_METHOD_NETWORK);
		if (params.containsKey(ACTIVATION_ATTRIBUTE_METHOD_AUTO)) {
			AUTOSHARE.put(c.user.username + "/" + network, "1".equals(params.get(ACTIVATION_ATTRIBUTE_METHOD_AUTO)));
			c.reply(p, OPCODE_RES_OK);
		} else {
			share(c, p, network, params.get(ACTIVATION_ATTRIBUTE_METHOD_OPT_MESSAGE));
		}
	}

	private static void share(EdgeServer.Connection c, Packet p, String network, String text) throws IOException {
		Stream s = stream(c, p);
		if (s != null) {
			s.shares.add(network + ": " + text);
			Mail.shared(s, network, text);
			c.reply(p, OPCODE_RES_OK);
		}
	}

	private static String attribute(Packet p, String key) {
		for (Element e : p.getElements()) {
			if (e instanceof MapElement && e.getName() == ELEMENT_STREAM_ATTRIBUTE
					&& key.equals(((StringElement) ((MapElement) e).getKey()).getValue())) {
				return ((StringElement) ((MapElement) e).getValue()).getValue();
			}
		}
		return null;
	}

	/** A stream that is gone, or private and not the asking user's, is not found. */
	private static Reply info(Request request) throws JSONException {
		Stream s = STREAMS.get(request.match.group(1));
		if (s == null || (!STREAM_ATTRIBUTE_PRIVACY_ALL.equals(s.privacy) && request.user() != s.owner)) {
			return Reply.status(404);
		}
		return Reply.json(200, new JSONObject().put("uuid", s.uuid).put("title", s.title == null ? "" : s.title)
				.put("privacy", s.privacy).put("owner", s.owner.username));
	}

	/** The user's social networks, form-encoded: name=availability, -1 when not linked. */
	private static Reply networks(Request request) {
		User user = Accounts.ofDevice(request.match.group(1));
		if (user == null) {
			return Reply.status(404);
		}
		StringBuilder body = new StringBuilder();
		for (String network : SignInEdge.NETWORKS) {
			body.append(body.length() == 0 ? "" : "&").append(network).append('=').append(user.networks.getOrDefault(network, -1));
		}
		return new Reply(200, "application/x-www-form-urlencoded", body.toString());
	}
}
