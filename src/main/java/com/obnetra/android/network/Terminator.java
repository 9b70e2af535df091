package com.obnetra.android.network;

import android.os.SystemClock;

import com.obnetra.android.utilities.QLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that provides means for keeping track of operations timeouts.
 * It keeps a history of successful transactions and uses its maximum in order to update the
 * timeout. Every time an operation times out, the timeout is increased.
 *
 */
public class Terminator
{
	private static final String TAG = Terminator.class.getSimpleName();

	/**
	 * Shared by all instances; it is never cancelled here, so its thread lives as long as the
	 * process.
	 */
	public static final Timer timer = new Timer();

	/** Increasing timeout change in 1.5 times for every stalling interval */
	private int timeout;
	private final int leastTimeout;
	
	private final int[] history;
	private int hsIndex;

	public Terminator(int leastTimeout, int maxHisotry)
	{
		this.leastTimeout = leastTimeout;
		timeout = leastTimeout;
		history = new int[maxHisotry]; 
		resetHistory();
	}

	public void resetHistory()
	{
		hsIndex = 0;
		// Removes cancelled tasks from the shared timer, including those of other Terminator
		// instances. Samples already stored in history are not cleared; they are overwritten as
		// new ones arrive.
		timer.purge();
	}

	/**
	 * Schedules an action to be executed if current operation is delayed
	 * to the point where <code>timeout</code> is exceeded. 
	 * @param action runnable to execute on timeout
	 * @return mark to later unpin to schedule next one (or stinch up timeout)
	 */
	public Mark pin(Runnable action)
	{
		Mark m = new Mark(action);
		timer.schedule(m, timeout);
		return m;
	}
	
	/**
	 * Cancels timeout processing for current operation. If successful, it updates the timeout
	 * estimations (adds an entry to a history and rethinks if new timeout is worth adjusting) 
	 * @param m timeout mark to schedule new timeout
	 * @param successful whether provided mark was for a successful operation
	 */
	public void unpin(Mark m, boolean successful)
	{
		m.cancel();
		// A sample of 0 means no start time, so there is nothing to measure.
		if ( successful && m.sample != 0 )
		{
			long now = SystemClock.uptimeMillis();
			long start = m.sample;
			// A ring buffer. Once hsIndex reaches the length, every successful sample recalculates
			// the timeout from the last maxHisotry durations. With fewer samples, slots left over
			// from before a reset still count.
			history[hsIndex++%history.length] = (int)(now-start);
			if ( hsIndex >= history.length )
			{
				updateTimeoutOptimistic();
			}
		}
	}

	/**
	 * Computes the maximum of the history samples and restricts a timeout to it.
	 */
	void updateTimeoutOptimistic()
	{
		int m = 0;
		for (int s : history)
		{
			if ( s > m )
			{
				m = s;
			}
		}
		// Example: if the longest sample is 400 ms, the timeout becomes 600 ms, but never less
		// than leastTimeout. This can lower a timeout raised earlier by stalls.
		timeout = Math.max(leastTimeout, amendUp(m));
		QLog.i(TAG, "Stable progress. Gliding maximum is "+m+" => limiting to "+timeout);
	}

	/**
	 * Implements dummy timeout increase in  1.5 times 
	 */
	void updateTimeoutPessimistic()
	{
		// Example: 1000 → 1500 → 2250 for successive timeouts. Integer arithmetic truncates, and
		// there is no upper bound.
		timeout = amendUp(timeout);
		QLog.w(TAG, "Timed out. Growing timeout to "+timeout);
	}

	private int amendUp(int timeout)
	{
		return timeout*3/2;
	}

	/**
	 * Fires only if unpin does not cancel it first. It stretches the timeout before running the
	 * action, so a pin made from inside the action gets the larger value.
	 */
	public class Mark extends TimerTask
	{
		long sample;
		private final Runnable action;

		public Mark(Runnable action)
		{
			sample = SystemClock.uptimeMillis();
			this.action = action;
		}

		@Override
		public void run()
		{
			updateTimeoutPessimistic();
			action.run();
		}
	}


}
