/*
 * Reads each name directly from the wrapped Properties, so later changes to it are seen, and
 * absent names give null.
 */
package com.norlabex.common.util.properties;

import java.util.Properties;

/**
 * Property provider backed by a java.util.Properties object.
 */
public class JavaPropertyProvider implements IPropertyProvider {

	private final Properties props;

	public JavaPropertyProvider(Properties props) {
		this.props = props;
	}

	public String getProperty(String name) {
		return props.getProperty(name);
	}
}
