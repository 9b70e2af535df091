/*
 * Counter accumulates the count, sum and sum of squares of long samples in atomic fields, so
 * account can be called from several threads. The mean, variance and standard deviation are
 * derived from those totals on demand, and each is NaN while nothing has been counted.
 */
package com.obnetra.util.stat.aggregate;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Counter {
	final AtomicInteger count = new AtomicInteger();
	final AtomicLong    linearSum = new AtomicLong();
	final AtomicLong    squareSum = new AtomicLong();
	
	public void account(long v64)
	{
		count.incrementAndGet();
		
		linearSum.addAndGet(v64);
		squareSum.addAndGet(v64*v64);
	}
	
	public int getCount()
	{
		return count.get();
	}
	
	public long getTotal()
	{
		return linearSum.get();
	}

	public double getAvg()
	{
		final int c = getCount();
		if (0 == c) {
			return Double.NaN;
		} else {
			return 1.*getTotal()/ c;
		}
	}
	
	public double getVar()
	{
		final int c = getCount();
		if (0 == c) {
			return Double.NaN;
		} else {
			final double avg = getAvg();
			// Population variance computed as mean of squares minus squared mean: samples 2 and 4
			// give count 2, sum 6, square sum 20, so 20/2 - 3*3 = 1 and getStd returns 1.
			return 1.* squareSum.get() / c - avg*avg;
		}
	}
	
	public double getStd()
	{
		return Math.sqrt(getVar());
	}
}
