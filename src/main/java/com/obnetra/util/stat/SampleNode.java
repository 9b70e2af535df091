/*
 * Records each reported value as a node pushed onto one shared, atomically updated chain that
 * harvest detaches whole. A numeric value is kept in a long, and the value field holds either a
 * marker saying how to read it or the reported object itself. Times come from the boot clock and
 * are shifted to wall-clock milliseconds with an offset fixed when the class loads.
 */
package com.obnetra.util.stat;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class SampleNode {

	/*package*/ final static long NAN = Double.doubleToLongBits(Double.NaN);
	/*package*/ final static Object isDouble = Double.class;
	/*package*/ final static Object isLong = Long.class;
	
	/*package*/ final static AtomicReference<SampleNode> tracker = new AtomicReference<SampleNode>(null);
	/*package*/ final static long onBoardToUTC = System.currentTimeMillis() - SystemClock.elapsedRealtime(); 
	
	final long timestamp, numeric;
	/*package*/ final SampleNode prev;
	/*package*/ final Factor key;
	/*package*/ final Object value;
	
	private SampleNode(Factor key, long numericValue, Object objectValue) {
		this.timestamp = SystemClock.elapsedRealtime();
		// The new node becomes the head and keeps the older head, so the chain runs from newest to
		// oldest.
		this.prev = tracker.getAndSet(this);
		this.key = key;
		this.numeric = numericValue;
		this.value = objectValue;
	}
	
	public SampleNode(Factor key, double numberValue) {
		this(key, Double.doubleToLongBits(numberValue), isDouble);
	}

	public SampleNode(Factor key, long numberValue) {
		this(key, numberValue, isLong);
	}

	public SampleNode(Factor key, Object value) {
		this(key, NAN, value);
	}

	public long getTimestamp() {
		// For example, an offset of 1,000,000 and an elapsed time of 5,000 give 1,005,000.
		return timestamp + onBoardToUTC;
	}
	
	public Factor getKey() {
		return key;
	}
	
	public String getKeyName() {
		return key.name();
	}

	@Override
	public String toString() {
		// Identity checks against the marker objects select how numeric is decoded.
		Object o = (value == isDouble)? Double.longBitsToDouble(numeric) : 
			(value == isLong)? Long.valueOf(numeric) : value;
		return o.toString();
	}
	
	public static SampleNode harvest() {
		// Setting the head to null means later reports start a new chain.
		return tracker.getAndSet(null);
	}

	public Map<String, String> asOrderedMap() {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		ret.put("timestamp", Long.toString(getTimestamp())); 
		ret.put("key", getKeyName()); 
		ret.put("value", toString());
		return ret;
	}

}
