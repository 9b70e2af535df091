/*
 * Declares lookups that map a phone, name or qikId to a contact key.
 */
package com.obnetra.android.contacts;

public interface ContactsFinder {
	String contactKeyByPhone(String phone);

	String contactKeyByName(String name);

	String contactKeyByQikId(String qikId);
}
