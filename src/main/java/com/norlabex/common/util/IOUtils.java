package com.norlabex.common.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Stream helpers.
 */
public class IOUtils {

	/**
	 * Reads r to its end and closes it; an empty stream gives "".
	 */
	public static String toString(Reader r) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			int n;
			// Reading stops only at -1, the end of the stream.
			while ((n = r.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
			return sb.toString();
		} finally {
			// r is closed on every path, including when read throws. A failing close then replaces
			// that exception.
			r.close();
		}
	}
}
