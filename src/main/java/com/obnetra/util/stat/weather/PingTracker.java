package com.obnetra.util.stat.weather;

import android.content.Context;

import com.obnetra.util.stat.Factor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/** Periodically measures the TCP connect time to a remote host
 *  (by default the public DNS server 8.8.8.8, port 53, or the "host:port" of the
 *  system property {@link #TARGET_PROPERTY}).
 */
public class PingTracker extends TimerTask implements Tracker
{
	/**
	 * One shared timer thread runs every tracker instance's measurement.
	 */
	private static final Timer timer = new Timer();
	
	private final static int MAX_REASONABLE_PING = 20000;
	private final static int PING_QUERY_INTERVAL = 60000;

	private final static InetAddress GOOGLE_DNS;
	static {
		try {
			GOOGLE_DNS = InetAddress.getByAddress(new byte[]{8, 8, 8, 8});
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}		
	}

	/** System property naming the default target as "host:port". */
	public final static String TARGET_PROPERTY = "com.obnetra.util.stat.ping.target";

	final InetSocketAddress northPole;
	
	public PingTracker() {
		this(defaultTarget());
	}

	private static InetSocketAddress defaultTarget() {
		final String target = System.getProperty(TARGET_PROPERTY);
		if (target == null) {
			return new InetSocketAddress(GOOGLE_DNS, 53);
		}
		final int colon = target.lastIndexOf(':');
		return new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
	}
	
	public PingTracker(final InetAddress northPoleAddress, int northPolePort)
	{
		this(new InetSocketAddress(northPoleAddress, northPolePort));		
	}

	public PingTracker(final InetSocketAddress northPoleAddress)
	{
		this.northPole = northPoleAddress;
	}
	
	@Override
	public void run() {
        try {
        	Factor.pingMs.startInterval();
        	
        	final Socket socket = new Socket();
        	socket.setTcpNoDelay(true);
        	// This sets the read timeout, not the connect timeout; connect below uses no timeout
        	// argument.
        	socket.setSoTimeout(MAX_REASONABLE_PING);
        	socket.connect(northPole);
        	
			// Reached only when connect succeeds, so the interval covers socket setup plus the TCP
			// handshake.
			Factor.pingMs.stopInterval();
			socket.close();
		} catch (IOException e) {
			// failed attempts are not reported
		}
	}

	@Override
	public void register(Context context)
	{
		// Runs at once, then every 60 s; a TimerTask can be scheduled only once, so calling
		// register twice on one instance throws.
		timer.scheduleAtFixedRate(this, 0, PING_QUERY_INTERVAL);
	}
	
	@Override
	public void reportSynchronously()
	{
		// measurements are taken by the timer only
	}
}
