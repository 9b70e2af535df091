/*
 * Serializable wrapper for the .requestingSrv key. set requires an ArrayList, so other List types
 * throw ClassCastException, while element types go unchecked.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.network.contacts.QikContact;

import java.io.Serializable;
import java.util.ArrayList;

public class PersistentSaveResolvedContacts implements Serializable {

	private static final long serialVersionUID = 5911453308768945500L;

	private ArrayList<QikContact> pVal;

	public ArrayList<QikContact> get() {
		return pVal;
	}

	public void set(Object value) {
		this.pVal = (ArrayList<QikContact>) value;
	}
	
	public PersistentSaveResolvedContacts(Object value) {
		set(value);
	}
}
