/*
 * Supplies TLS sockets to the Apache HTTP client from one SSLContext whose only trust manager is
 * EasyX509TrustManager. The factory instance and its context are both created lazily on first use.
 * connectSocket takes a socket from createSocket when none is given, binds it locally if asked,
 * and then connects using the timeouts read from the HTTP parameters.
 */
package com.obnetra.android.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EasySSLSocketFactory implements SocketFactory, LayeredSocketFactory {

	private static EasySSLSocketFactory factory;
	private SSLContext sslcontext = null;

	/**
	 * Creates the factory on the first call and returns the stored instance on every later call.
	 */
	public static EasySSLSocketFactory getSocketFactory() {
		if (factory == null) {
			factory = new EasySSLSocketFactory();
		}
		return factory;
	}

	/**
	 * Any setup failure is rethrown as an IOException that carries only the message, so callers of
	 * createSocket see a plain I/O error.
	 */
	private static SSLContext createEasySSLContext() throws IOException {
		try {
			EasyX509TrustManager trustManager = new EasyX509TrustManager(null);

			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered, and a null SecureRandom
			// leaves the random source to the platform.
			context.init(null, new TrustManager[] { trustManager }, null);
			return context;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	private SSLContext getSSLContext() throws IOException {
		if (this.sslcontext == null) {
			sslcontext = createEasySSLContext();
		}
		return sslcontext;
	}

	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {

		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A socket passed in is cast, so it must already be an SSLSocket or a ClassCastException
		// is thrown.
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

		if ((localAddress != null) || (localPort > 0)) {
			// A local bind happens only when an address or a positive port is asked for, and a
			// negative port becomes 0 so the system picks one.
			localPort = (localPort < 0) ? 0 : localPort;
			InetSocketAddress isa = new InetSocketAddress(localAddress,
					localPort);
			sslsock.bind(isa);
		}

		// A connect timeout of 0 means waiting without limit; the read timeout is applied only
		// once the connection is up.
		sslsock.connect(remoteAddress, connTimeout);
		sslsock.setSoTimeout(soTimeout);
		return sslsock;

	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		return true;
	}

	/**
	 * Layers TLS over a socket that is already connected; autoClose decides whether closing the
	 * TLS socket also closes the underlying one.
	 */
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		return getSSLContext().getSocketFactory().createSocket(socket, host,
				port, autoClose);
	}

	/**
	 * All instances compare equal, and hashCode returns one class-wide value to stay consistent
	 * with that.
	 */
	public boolean equals(Object obj) {
		return ((obj != null) && obj instanceof EasySSLSocketFactory);
	}

	public int hashCode() {
		return EasySSLSocketFactory.class.hashCode();
	}

}
