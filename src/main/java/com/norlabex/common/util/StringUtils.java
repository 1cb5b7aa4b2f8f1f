package com.norlabex.common.util;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * Returns true when any character of s is whitespace.
	 */
	public static boolean containsWhiteSpace(String s) {
		// Character.isWhitespace is used, so a no-break space does not count. An empty s gives
		// false and a null s throws NullPointerException.
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
