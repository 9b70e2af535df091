package com.obnetra.android.utilities;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import junit.framework.Assert;

/**
 * Helper class to make String operations more simple
 */
public class StringUtils {

    public static final String EMPTY = "";

    public static final String COMMA = ",";

    /**
     * Trims the value and doubles both quote types. For example, it's becomes it''s.
     */
    public static String escape(String k) {

	if (null == k) {
	    return null;
	}
	k = k.trim();
	// escape single quotes
	if (k.contains("'")) {
	    k = k.replace("'", "''");
	}
	// escape double quotes
	if (k.contains("\"")) {
	    k = k.replace("\"", "\"\"");
	}

	return k;
    }

    /**
     * extract a file name from a given path
     */
    public static String getShortFilename(String path) {
	String result = EMPTY;
	if (!TextUtils.isEmpty(path)) {
	    // A path that ends with "/" still gives its last non-empty segment, because split drops
	    // trailing empty strings. So "a/b/" returns "b".
	    String[] params = path.split("/");
	    if (params.length > 0) {
		result = params[params.length - 1];
	    }
	}
	return result;
    }

    private static Random random = new Random(System.currentTimeMillis());

    public static String getRandomString(int length) {
	// Takes length*5 random bits in radix 32, 5 bits per digit, so at most length characters; it
	// can be shorter, as leading zeros are dropped. For example, length 10 gives 50 bits and at
	// most 10 digits.
	return new BigInteger(length * 10 / 2, random).toString(32); // 32
								     // is
								     // for
								     // radix
    }

    public static String getRandomString(int minLength, int maxLength) {
	// maxLength must be greater than minLength, or nextInt throws. maxLength itself is never
	// chosen.
	int length = random.nextInt(maxLength - minLength) + minLength;
	return getRandomString(length);
    }

    /**
     * Remove all but digits. If leading '+' present, it is retained.
     * 
     * @return empty string if argument is null
     */
    public static String filterDigits(String s) {
	if (null == s) {
	    return EMPTY;
	} else {
	    StringBuilder result = new StringBuilder();
	    // A "+" is kept only when it leads after trimming. A "+" anywhere else is dropped with the
	    // other non-digits.
	    if (s.trim().startsWith("+")) {
		result.append('+');
	    }
	    for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		if (Character.isDigit(c)) {
		    result.append(c);
		}
	    }
	    return result.toString();
	}
    }

    /**
     * Converts a string array to a comma separated string with appropriate
     * spacing. If the array is null a empty string will be returned.
     * 
     * @param strings
     *            to be converted
     * @return the comma separated string.
     */
    public static String makeCommaSeparatedString(String[] strings) {
	StringBuilder result = new StringBuilder();
	if (strings == null) {
	    return result.toString();
	}
	for (int i = 0; i < strings.length; i++) {
	    result.append(strings[i]);
	    if (i != strings.length - 1) {
		result.append(COMMA).append(" ");
	    }
	}
	return result.toString();
    }

    /**
     * Converts a list of strings to a comma separated string with appropriate
     * spacing.
     * 
     * @param stringList
     *            to be converted
     * @return the comma separated string.
     */
    public static String makeCommaSeparatedString(List<String> stringList) {
	String[] strings = stringList.toArray(new String[0]);
	return makeCommaSeparatedString(strings);
    }

    public static String toString(InputStream inputStream) throws IOException {
	String result = EMPTY;
	if (null != inputStream) {
	    StringBuilder sb = new StringBuilder();
	    try {
		BufferedReader reader = new BufferedReader(
			new InputStreamReader(inputStream, "UTF-8"), 200);
		String line = null;
		while ((line = reader.readLine()) != null) {
		    // Every line, including the last, ends with "\n", and the original line endings are
		    // not kept.
		    sb.append(line).append("\n");
		}
	    } finally {
		inputStream.close();
	    }
	    result = sb.toString();
	}
	return result;
    }

    /** Reads the given file line by line; returns an empty list if it does not exist. */
    public static ArrayList<String> lineSplit(String src) {
	ArrayList<String> lines = CollectionUtils.newList();
	File file = new File(src);
	if (file.exists()) {

	    Scanner s = null;
	    try {
		s = new Scanner(file);
		while (s.hasNextLine())
		    lines.add(s.nextLine());
	    } catch (FileNotFoundException e2) {
		e2.printStackTrace();
	    } finally {
		if (s != null)
		    s.close();
	    }
	}

	return lines;
    }

    public static String align(int padding, String... args) {

	// An empty args array passes this check but then throws at args[0].
	Assert.assertNotNull(args);

	StringBuilder sb = new StringBuilder();
	sb.append(args[0]);

	for (int i = 1; i < args.length; i++) {
	    // The padding is measured from the previous argument only. An argument longer than padding
	    // gets no space after it.
	    int d = args[i - 1].length();
	    for (int p = 0; p < padding - d; p++)
		sb.append(" ");
	    sb.append(args[i]);
	}

	return sb.toString();
    }

    public static <T> void print(String tag, String string, Collection<T> collection) {
	for (T item : collection)
	    QLog.d(tag, string + item);
    }

    public static boolean equals(String s1, String s2) {
	return s1 == s2 ? true : s1 != null ? s1.equals(s2) : false;
    }

    public static boolean containsAll(String string, String... substrings) {
	boolean result = true;
	for (String substring : substrings)
	    result &= string.contains(substring);
	return result;
    }

    public static boolean isBlank(String s) {
	return s == null || s.trim().length() == 0;
    }

    public static String logParameters(String... args) {
	StringBuilder builder = new StringBuilder();
	
	builder.append("{");
	// Arguments are read as key/value pairs. A trailing odd key is dropped.
	for (int i = 0; i < args.length - 1; i+=2) {
	    builder.append(args[i]).append(" = ").append(args[i+1]).append("; ");
	}
	builder.append("}");
	
	return builder.toString();
    }
    
    /** Replaces single apostrophes with double ones for valid SQL statements. */
    public static String prepareStringForSQLite(String s) {
        return s.replace("'", "''");
    }
}
