package com.obnetra.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the service the app talks to: the edge server (TCP 11528, the packet protocol of
 * com.obnetra.android.nwprotocols) and the HTTP API (ports 80 and 443) of the host names in
 * utilities/Hosts.java, which stubs/hosts points at this machine. State lives in memory, one
 * instance per JVM; tests and the start command call start() before the app talks to it.
 *
 * Each part of the service registers its edge opcodes and methods (EdgeServer.onOpcode, onMethod)
 * and its HTTP routes (HttpApi.route, rpc) in a static register() listed in start().
 */
public final class ServiceStub {

	private static boolean started;

	private ServiceStub() {
	}

	/** Starts the edge server and the HTTP API once; later calls do nothing. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		SignInEdge.register();
		AccountApi.register();
		ContactLists.register();
		ContactListApi.register();
		Streams.register();
		Participants.register();
		Mail.register();
		PushServer.register();
		Offers.register();
		try {
			InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			EdgeServer.start(loopback);
			PushServer.start(loopback);
			HttpApi.start(loopback);
		} catch (IOException e) {
			throw new IllegalStateException("service stand-in could not start", e);
		}
		started = true;
	}

	/** A device signed in as the user, as activation gives one (for tests that sign in without the app). */
	public static String signIn(String username) {
		return Accounts.newDevice(Accounts.get(username));
	}

	/** Makes the user a paying one: only a test's own call does this. */
	public static void upgrade(String username) {
		Accounts.get(username).premium = true;
	}

	/**
	 * From now on activation answers UPDATE_REQUIRED to clients older than version; null drops the
	 * requirement.
	 */
	public static void requireVersion(String version) {
		Accounts.requiredVersion = version;
	}

	/** Makes the handler of a connection from its socket as it is accepted. */
	interface Accept {
		Runnable connection(Socket socket) throws IOException;
	}

	/** Accepts connections until the server socket fails, each served on a daemon thread of its own. */
	static void serve(ServerSocket server, String name, Accept accept) {
		daemon(name, () -> {
			while (true) {
				try {
					Socket socket = server.accept();
					daemon(name + " " + socket.getPort(), accept.connection(socket));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	static void daemon(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}
}
