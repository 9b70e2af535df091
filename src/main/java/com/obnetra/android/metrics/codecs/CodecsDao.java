/*
 * Stores codec records, flags one sent by its refId, and lists those still unsent.
 */
package com.obnetra.android.metrics.codecs;

import com.obnetra.android.utilities.CollectionUtils;

import java.util.LinkedList;

public interface CodecsDao {
	
	public void addCodec(Codec codec);
	
	public void markAsSent(int refId);
	
	public LinkedList<CollectionUtils.Pair<String, Integer>> getPendingCodecs();
	
}
