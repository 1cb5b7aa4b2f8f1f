package com.norlabex.common.repository;

/**
 * The character encoding of repository text. The mode is read once per process from the system
 * property "repository.encoding.utf8": UTF-8 unless it is "false", which selects ISO-8859-1.
 * Client and server JVMs must agree on it.
 */
public final class RepositoryEncoding {

	private static final String UTF8_PROPERTY = "repository.encoding.utf8";

	/**
	 * Any value other than "false" keeps UTF-8, whatever its case and surrounding spaces. An unset
	 * property reads as "true". The value is read once at class load, so later changes in the same
	 * run have no effect.
	 */
	private static final boolean UTF8_ENABLED =
		!"false".equalsIgnoreCase(System.getProperty(UTF8_PROPERTY, "true").trim());

	private RepositoryEncoding() {
	}

	/**
	 * @return the charset name repository text is stored and sent in
	 */
	public static String getRepositoryEncodingType() {
		return UTF8_ENABLED ? "UTF-8" : "ISO-8859-1";
	}

	/**
	 * @return true when repository text is UTF-8
	 */
	public static boolean isRepositoryUTF8Enabled() {
		return UTF8_ENABLED;
	}
}
