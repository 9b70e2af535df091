/*
 * Serializable wrapper for the .pause key holding an Integer pair.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.utilities.CollectionUtils;

import java.io.Serializable;

public class PersistentSaveOldState implements Serializable {

	private static final long serialVersionUID = -8880638632921870052L;

	private CollectionUtils.Pair<Integer, Integer> pVal;
	
	public CollectionUtils.Pair<Integer, Integer> get() {
		return pVal;
	}

	public void set(Object value) {
		// Anything but a CollectionUtils.Pair or null throws ClassCastException here; the pair's
		// element types go unchecked.
		this.pVal = (CollectionUtils.Pair<Integer, Integer>) value;
	}
	
	public PersistentSaveOldState(Object value) {
		set(value);
	}
}
