package com.obnetra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the service's HTTP API (see ServiceStub): ports 80 and 443 for every host name of
 * stubs/hosts, HTTPS with the certificate stubs/certificate.sh makes next to the trust store.
 * Parts register routes (method and a path pattern; repeated slashes count as one, the query is
 * not part of the path) with route, and JSON-RPC methods of Hosts.qikEngine() with rpc. A request
 * with no route gets 404.
 */
public final class HttpApi {

	public interface Route {
		Reply handle(Request request) throws Exception;
	}

	public interface Rpc {
		/** params: the call's "params"; a result goes back as Reply.json(200, result). */
		Reply call(Request request, JSONArray params) throws Exception;
	}

	private static final List<Object[]> ROUTES = new CopyOnWriteArrayList<>();
	private static final Map<String, Rpc> RPC = new ConcurrentHashMap<>();

	static {
		route("POST", "/api/jsonrpc/?", HttpApi::jsonRpc);
	}

	private HttpApi() {
	}

	/** path: a regular expression for the whole path; its groups are in Request.match. */
	public static void route(String method, String path, Route route) {
		ROUTES.add(new Object[] { method, Pattern.compile(path), route });
	}

	public static void rpc(String method, Rpc rpc) {
		RPC.put(method, rpc);
	}

	static void start(InetAddress address) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", HttpApi::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "http");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
	}

	/** The key made by stubs/certificate.sh, in the folder of the trust store surefire names. */
	private static SSLContext sslContext() throws IOException {
		File keys = new File(new File(System.getProperty("javax.net.ssl.trustStore", "target/stubs/truststore.p12"))
				.getParentFile(), "server.p12");
		try (InputStream in = new FileInputStream(keys)) {
			char[] password = "changeit".toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Reply reply = Reply.status(404);
		try {
			String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
			for (Object[] r : ROUTES) {
				Matcher m = ((Pattern) r[1]).matcher(path);
				if (r[0].equals(exchange.getRequestMethod()) && m.matches()) {
					reply = ((Route) r[2]).handle(new Request(exchange, m));
					break;
				}
			}
		} catch (Exception e) {
			reply = Reply.json(500, "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}");
		}
		byte[] body = reply.body == null ? null : reply.body.getBytes(StandardCharsets.UTF_8);
		if (reply.type != null) {
			exchange.getResponseHeaders().set("Content-Type", reply.type);
		}
		exchange.sendResponseHeaders(reply.status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static Reply jsonRpc(Request request) throws Exception {
		JSONObject call = new JSONObject(request.body);
		Rpc rpc = RPC.get(call.optString("method"));
		if (rpc == null) {
			return Reply.json(400, new JSONObject().put("error", "unknown method " + call.optString("method")));
		}
		return rpc.call(request, call.optJSONArray("params") == null ? new JSONArray() : call.getJSONArray("params"));
	}

	public static final class Request {
		/** The route pattern matched against the path. */
		public final Matcher match;
		public final Map<String, String> query;
		public final String body;
		/** X-Qik-Device-Id, which the app sends with every request. */
		public final String deviceId;

		Request(HttpExchange exchange, Matcher match) throws IOException {
			this.match = match;
			query = form(exchange.getRequestURI().getRawQuery());
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			deviceId = exchange.getRequestHeaders().getFirst("X-Qik-Device-Id");
		}

		/** The user signed in on the requesting device, or null. */
		public User user() {
			return Accounts.ofDevice(deviceId);
		}

		/** The body read as a form (application/x-www-form-urlencoded). */
		public Map<String, String> form() {
			return form(body);
		}

		private static Map<String, String> form(String encoded) {
			Map<String, String> values = new LinkedHashMap<>();
			if (encoded != null && !encoded.isEmpty()) {
				for (String pair : encoded.split("&")) {
					int eq = pair.indexOf('=');
					values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			return values;
		}
	}

	public static final class Reply {
		public final int status;
		public final String type;
		public final String body;

		public Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		/** json: a JSONObject, JSONArray or other value whose toString is JSON. */
		public static Reply json(int status, Object json) {
			return new Reply(status, "application/json", json.toString());
		}

		public static Reply status(int status) {
			return new Reply(status, null, null);
		}
	}
}
