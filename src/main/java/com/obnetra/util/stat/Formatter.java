package com.obnetra.util.stat;

import android.util.SparseArray;

public class Formatter {

	public static interface Replacer {
		/**
		 * Returns a mapped placeholder value, or null if none.
		 * @param placeholder is a single character following the '%' sign
		 * @return mapped value
		 */
		Object replace(char placeholder);
	}
	
	public static String format(String template, Replacer replacer) {
		int from = 0, until = 0, len = template.length();
		StringBuilder out = new StringBuilder(len);
		SparseArray<String> map = new SparseArray<String>();
		// indexOf returns -1 when no '%' remains, making until 0 and ending the loop; a '%' as the
		// last character is left as literal text.
		while ((until = template.indexOf('%', until) + 1) > 0 && until < len) {
			char ch = template.charAt(until);
			// Each placeholder character is resolved once; a null result is cached too and that
			// "%x" stays in the output.
			String replacement = map.get(ch);
			if (replacement == null) {
				Object value = replacer.replace(ch);
				if (value != null)
					replacement = value.toString();
				map.put(ch, replacement);
			}
			if (replacement != null) {
				out.append(template.substring(from, until - 1)).append(replacement);
				// Skips the placeholder character; the next search starts there, so "%%" is not
				// treated as an escape.
				from = until + 1;
			}
		}
		if (from < len) {
			out.append(template.substring(from, len));
		}
		return out.toString();
	}

}
