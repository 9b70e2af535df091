/*
 * Produces growing reconnect delays. Each getNextConnectTime call lengthens the base delay by one
 * step, caps it at 30 s, adds up to 1 s of random jitter, and records the deadline that
 * isStillReconnecting compares with elapsed time. Calling reset restarts the steps but leaves the
 * last deadline in place.
 */
package com.obnetra.android.network.sm;

import android.os.SystemClock;

import com.obnetra.android.utilities.QLog;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class ReconnectScheduler {
	private static final String TAG = "ReconnectScheduler";
	
	/** reconnect period generator */
	private static final Random generator = new Random();

	/** max interval for delay */
	private static int MAX_RETRY_INTERVAL = 30 * 1000;
	
	/** min interval for delay*/
	private static int INIT_RETRY_INTERVAL = 1 * 1000;
	
	/** next increment */
	private static int NEXT_RETRY_INTERVAL = 5 * 1000;
	
	/** random inc */
	private static int RAND_BACKOFF = 1 * 1000;

	/////////////////////
	private volatile 	long nextConnectionRequest;
	
	private AtomicInteger  reconnectAttempts 	= new AtomicInteger();

	
	/////////////////////
	public long getNextConnectTime() {
		// Attempt 0 gives 1000 ms, attempt 1 gives 6000 ms and attempt 5 gives 26000 ms. Attempt 6
		// gives 31000 ms, which is capped to 30000. Each of these then gets 0 to 999 ms of jitter
		// added.
		long inc1 = (INIT_RETRY_INTERVAL + (reconnectAttempts.get() * NEXT_RETRY_INTERVAL));
		reconnectAttempts.incrementAndGet();
		
		inc1 = (inc1 > MAX_RETRY_INTERVAL) ? MAX_RETRY_INTERVAL : inc1;
		inc1 += Math.abs(generator.nextInt(RAND_BACKOFF));
		
		QLog.v(TAG, "next reconnect in "+inc1+"ms");
		nextConnectionRequest = SystemClock.elapsedRealtime() + inc1;
		
		return inc1;				
	}

	public void reset() {
		QLog.v(TAG, "reset");
		reconnectAttempts.set(0);
	}


	public int getReconnectAttempts() {
		return reconnectAttempts.get();
	}
	
	public boolean isStillReconnecting() {
		return nextConnectionRequest > SystemClock.elapsedRealtime();
	}
}
