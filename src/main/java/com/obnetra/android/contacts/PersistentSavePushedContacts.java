/*
 * Serializable wrapper for the .writingACDB key, holding one Integer; set throws
 * ClassCastException for any other non-null type.
 */
package com.obnetra.android.contacts;

import java.io.Serializable;

public class PersistentSavePushedContacts implements Serializable {
	
	private static final long serialVersionUID = -1058750560669962263L;

	private Integer pVal;
	
	public Integer get() {
		return pVal;
	}

	public void set(Object value) {
		this.pVal = (Integer) value;
	}
	
	public PersistentSavePushedContacts(Object value) {
		set(value);
	}
}
