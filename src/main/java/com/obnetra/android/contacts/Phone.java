/*
 * Value holder for one contact phone number that formats it for display and joins lists of
 * numbers. Equality and hash use only the number, so a HashSet keeps one Phone per number whatever
 * its id or type.
 */
package com.obnetra.android.contacts;

import android.provider.ContactsContract;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.StringUtils;

import java.util.Collection;

/**
 * One phone number of a contact; type is a ContactsContract.CommonDataKinds.Phone.TYPE value.
 * Two phones are equal when their numbers are.
 */
public class Phone implements ContactData {

	private int id;
	private String number;
	private int type;

	public Phone() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * "label (number)" for home, mobile and work numbers; the bare number for any other type.
	 */
	public String format() {
		// Example: type TYPE_MOBILE with number "+100" gives the phoneType_mobile text followed by
		// " (+100)", while TYPE_OTHER returns "+100" alone.
		final int label;
		switch (type) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				label = R.string.phoneType_home;
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				label = R.string.phoneType_mobile;
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				label = R.string.phoneType_work;
				break;
			default:
				return number;
		}
		// Needs QikApp.context() to be set, since the label is a string resource.
		return QikApp.context().getString(label) + " (" + number + ')';
	}

	public String data() {
		return number;
	}

	/**
	 * The numbers joined with ", ", in iteration order; "" for null.
	 */
	public static String makeCommaSeparatedPhonesList(Collection<Phone> phones) {
		return StringUtils.makeCommaSeparatedString(ContactsByContractManager.getPhonesAsStrings(phones));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Phone phone = (Phone) o;

		// Two null numbers count as equal; id and type are never compared.
		if (number != null ? !number.equals(phone.number) : phone.number != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Matches equals: a null number hashes to 0.
		return number != null ? number.hashCode() : 0;
	}
}
