/*
 * Serializable wrapper that PersistentStore writes for the .readingACDB key, holding a list of
 * IdPhonePair.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.network.contacts.IdPhonePair;

import java.io.Serializable;
import java.util.List;

public class PersistentSaveACDBContacts implements Serializable {

	private static final long serialVersionUID = -1907144730862842650L;

	private List<IdPhonePair> pVal;
	
	public List<IdPhonePair> get() {
		return pVal;
	}

	/**
	 * The cast only checks that value is a List; element types go unchecked.
	 */
	public void set(Object value) {
		this.pVal = (List<IdPhonePair>) value;
	}
	
	public PersistentSaveACDBContacts(Object value) {
		set(value);
	}
}
