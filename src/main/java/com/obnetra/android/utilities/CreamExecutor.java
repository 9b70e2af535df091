/*
 * Runs submitted tasks one per timer tick on a background-priority timer thread, and stops the
 * timer once the queue is empty. A Handler, if set, gets CREAM_ACTIVE when a timer starts and
 * CREAM_IDLE when it stops.
 */
package com.obnetra.android.utilities;

import android.os.Handler;
import android.os.Process;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Executor that runs queued tasks one by one on a low-priority timer thread
 *
 */
public class CreamExecutor implements Executor {
	public static final int CREAM_ACTIVE = -2;
	public static final int CREAM_IDLE = -1;
	private final Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
	private final Lock timerLifeLock = new ReentrantLock();
	private final int maxRecentTasks;
	private final int taskInvocationPeriodMs;
	private Timer timer;
	private Handler progressHandler;

	public CreamExecutor(int maxRecentTasks, int taskInvocationPeriodMs) {
		this.maxRecentTasks = maxRecentTasks;
		this.taskInvocationPeriodMs = taskInvocationPeriodMs;
	}

	@Override
	public void execute(Runnable command) {
		// The oldest tasks are dropped until at most maxRecentTasks remain, so after the add the
		// queue holds at most maxRecentTasks + 1. With a limit of 3 and 4 tasks queued, one is
		// dropped and the add brings the queue back to 4.
		while (queue.size() > maxRecentTasks) {
			queue.poll();
		}
		queue.add(command);
		setupTimer();
	}

	private void notifyLastHandler(int message) {
		if (null != progressHandler) {
			progressHandler.sendEmptyMessage(message);
		}
	}


	public void setProgressHandler(Handler progressHandler) {
		this.progressHandler = progressHandler;
	}

	private void setupTimer() {
		try {
			timerLifeLock.lock();
			if (timer == null) {
				notifyLastHandler(CREAM_ACTIVE);
				timer = new Timer();
				//first task lowers the priority of the timer thread before the queued tasks run
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					}

				}, 0);

				// After a 1 ms delay, one queued task runs every taskInvocationPeriodMs.
				timer.scheduleAtFixedRate(new CreamTimerTask(), 1, taskInvocationPeriodMs);
			}
		} finally {
			timerLifeLock.unlock();
		}
	}

	private void shutdownTimer() {
		try {
			timerLifeLock.lock();
			timer.cancel();
			timer = null;
		} finally {
			timerLifeLock.unlock();
		}
	}

	private class CreamTimerTask extends TimerTask {

		@Override
		public void run() {
			Runnable currentProceess = queue.poll();
			if (currentProceess != null) {
				currentProceess.run();
			} else {
				timerLifeLock.lock();
				try {
					// The emptiness check is repeated under the lock shared with setupTimer. A
					// task added after the poll then keeps the timer running rather than sitting
					// in a queue with no timer.
					if (queue.isEmpty()) {
						notifyLastHandler(CREAM_IDLE);
						shutdownTimer();
					}
				} finally {
					timerLifeLock.unlock();
				}
			}
		}
	}
}
