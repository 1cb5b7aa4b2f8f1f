package com.norlabex.common.util.properties;

/**
 * A source of named settings.
 */
public interface IPropertyProvider {

	/**
	 * Returns the value of the named setting, or null when it is absent.
	 */
	public String getProperty(String name);
}
