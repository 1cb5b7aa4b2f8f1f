package com.norlabex.common.util.importing;

/**
 * A named piece of meta information about an import source, such as a manifest main attribute.
 */
public class MetaString {

	private final String key;
	private final String value;

	/**
	 * Both values are stored as given, with no checks.
	 */
	public MetaString(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
