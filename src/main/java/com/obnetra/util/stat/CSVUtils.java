/*
 * Turns a record map into one line of double-quoted fields, each ending in ';', in the map's
 * iteration order.
 */
package com.obnetra.util.stat;

import java.io.PrintWriter;
import java.util.Map;

public class CSVUtils {

	public static CharSequence toCSV(Map<String, String> record) {
		StringBuilder ret = new StringBuilder();
		for (String value : record.values()) {
			// Embedded quotes are doubled, so a"b is written as "a""b".
			ret.append('"')
			.append(value.replace("\"", "\"\""))
			.append('"')
			.append(';');
		}
		return ret;
	}

	public static void printCSV(Map<String, String> record, PrintWriter out) {
		for (String value : record.values()) {
			out.print('"');
			out.print(value.replace("\"", "\"\""));
			out.print('"');
			out.print(';');
		}
		out.println();
	}

}
