package com.norlabex.common.util;

/**
 * Escapes values for the Lucene query parser.
 */
public class SearchEscapeStringUtility {

	/**
	 * The backslash is in the set, so an existing backslash is doubled: "a\b" becomes "a\\b".
	 */
	private static final String SPECIAL_CHARS = "\\+-!():^[]\"{}~*?|&";

	/**
	 * Puts a backslash before each Lucene query character, as QueryParser.escape does;
	 * '/' and '.' are left untouched.
	 */
	public static String escapeString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// '&' and '|' are escaped one by one, so "&&" becomes "\&\&".
			if (SPECIAL_CHARS.indexOf(c) != -1) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
