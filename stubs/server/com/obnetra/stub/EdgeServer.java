package com.obnetra.stub;

import com.obnetra.android.network.ByteQueue;
import com.obnetra.android.network.ParserResult;
import com.obnetra.android.network.ReturnMessageParser;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.Presentation;
import com.obnetra.android.nwprotocols.Protocols;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwsignalling.SignallingProtocol;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the service's edge server (see ServiceStub): TCP port 11528, the packet protocol of
 * com.obnetra.android.nwprotocols, read with the app's own ReturnMessageParser and written with
 * its Packet. Packets are dispatched by application protocol and opcode to the handlers parts
 * register with onOpcode; generic messages (opcode 9, and 16 before sign-in) by their "method"
 * entry, or by their first entry's key when they have none, to the handlers registered with
 * onMethod. Anything unregistered gets INVALID_OPCODE or SERVER_ERROR.
 */
public final class EdgeServer {

	public static final int PORT = 11528;

	public interface Handler {
		void handle(Connection connection, Packet packet) throws IOException;
	}

	public interface Method {
		/** params: the packet's key/value entries, in order. */
		void handle(Connection connection, Packet packet, Map<String, String> params) throws IOException;
	}

	private static final Map<Integer, Handler> OPCODES = new ConcurrentHashMap<>();
	private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

	static {
		onOpcode(Protocols.PROTO_MOBILE_SIGNALING, SignallingProtocol.OPCODE_GENERIC_MESSAGE, (c, p) -> generic(c, p, true));
		onOpcode(Protocols.PROTO_MOBILE_SIGNALING, SignallingProtocol.OPCODE_ANONYMOUS_GENERIC_MESSAGE, (c, p) -> generic(c, p, false));
	}

	private EdgeServer() {
	}

	public static void onOpcode(int protocol, int opcode, Handler handler) {
		OPCODES.put(protocol << 16 | opcode, handler);
	}

	public static void onMethod(String method, Method handler) {
		METHODS.put(method, handler);
	}

	static void start(InetAddress address) throws IOException {
		ServiceStub.serve(new ServerSocket(PORT, 50, address), "edge", socket -> new Connection(socket)::run);
	}

	/** The key/value entries of a packet (MapElement of strings), in order. */
	public static Map<String, String> params(Packet packet) {
		Map<String, String> params = new LinkedHashMap<>();
		for (Element e : packet.getElements()) {
			if (e instanceof MapElement && ((MapElement) e).getKey() instanceof StringElement
					&& ((MapElement) e).getValue() instanceof StringElement) {
				params.put(((StringElement) ((MapElement) e).getKey()).getValue(),
						((StringElement) ((MapElement) e).getValue()).getValue());
			}
		}
		return params;
	}

	private static void generic(Connection c, Packet p, boolean signedIn) throws IOException {
		Map<String, String> params = params(p);
		String name = params.containsKey("method") ? params.get("method")
				: params.isEmpty() ? null : params.keySet().iterator().next();
		Method method = name == null ? null : METHODS.get(name);
		if (signedIn && c.user == null) {
			c.reply(p, SignallingProtocol.OPCODE_RES_AUTH_FAILED);
		} else if (method == null) {
			c.reply(p, SignallingProtocol.OPCODE_RES_SERVER_ERROR);
		} else {
			method.handle(c, p, params);
		}
	}

	/** One client connection; user and deviceId are set once it has activated or started a session. */
	public static final class Connection {
		public volatile User user;
		public volatile String deviceId;
		final Socket socket;
		private final DataOutputStream out;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		public void send(Packet packet) throws IOException {
			synchronized (out) {
				packet.write(out);
			}
		}

		/** Answers request with opcode, keeping its protocol and ref id. */
		public void reply(Packet request, int opcode, Element... elements) throws IOException {
			send(request.createResponse(opcode, elements));
		}

		void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					byte[] header = new byte[Presentation.PACKET_HEADER_LENGTH];
					in.readFully(header);
					int length = ByteBuffer.wrap(header, 4, 4).getInt();
					if (length < Presentation.PACKET_HEADER_LENGTH) {
						return;
					}
					byte[] bytes = new byte[length];
					System.arraycopy(header, 0, bytes, 0, header.length);
					in.readFully(bytes, header.length, length - header.length);
					ParserResult parsed = ReturnMessageParser.parsePacket(new ByteQueue(bytes));
					if (parsed.mResult != ParserResult.PARSED) {
						return;
					}
					Packet p = parsed.mPacket;
					Handler h = OPCODES.get(p.getApplicationProtocol() << 16 | p.getOpcode());
					if (h != null) {
						h.handle(this, p);
					} else {
						reply(p, SignallingProtocol.OPCODE_RES_INVALID_OPCODE);
					}
				}
			} catch (EOFException e) {
				// the client closed the connection
			} catch (IOException e) {
				// the connection broke; the client reconnects if it needs to
			}
		}
	}
}
