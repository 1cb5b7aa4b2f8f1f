package com.norlabex.systemProperties;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Settings read from the JVM system properties.
 */
public class SystemProperties {

	private static final SystemProperties INSTANCE = new SystemProperties();

	private SystemProperties() {
	}

	public static SystemProperties getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the system property key, or null when it is not set.
	 */
	public String getValue(String key) {
		return System.getProperty(key);
	}

	/**
	 * Returns every system property whose key starts with name + ".", keyed without that prefix,
	 * or null when there is none.
	 */
	public Map<String, String> getPropertyMap(String name) {
		String prefix = name + ".";
		Properties props = System.getProperties();
		// The TreeMap keeps the entries sorted by the shortened key. For example, name "db" turns
		// the property "db.url" into the key "url".
		Map<String, String> map = new TreeMap<String, String>();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				map.put(key.substring(prefix.length()), props.getProperty(key));
			}
		}
		// Callers get null rather than an empty map when nothing matches, so they must check for
		// null.
		return map.isEmpty() ? null : map;
	}
}
