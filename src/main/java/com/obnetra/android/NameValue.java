package com.obnetra.android;

import android.content.Context;
import android.content.res.Resources;

/**
 * A label with an int value, e.g. an entry of a filter spinner; toString gives the label.
 */
public class NameValue {
	private final String name;
	private final int value;

	public NameValue(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Pairs the string-array of names with the string-array of values, entry by entry; the values
	 * are parsed as ints.
	 */
	public static NameValue[] loadNameValues(Context ctx, int namesArrayRes, int valuesArrayRes) {
		Resources res = ctx.getResources();
		String[] names = res.getStringArray(namesArrayRes);
		String[] values = res.getStringArray(valuesArrayRes);
		NameValue[] result = new NameValue[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = new NameValue(names[i], Integer.parseInt(values[i].trim()));
		}
		return result;
	}

	@Override
	public String toString() {
		return name;
	}
}
