package com.norlabex.repository;

/**
 * Template of a property: its name, type and default value (which may be null).
 */
public class PropertyDefinition implements IPropertyDefinition {

	private String name;
	private String type;
	private Object defaultValue;

	/**
	 * Values are stored as given; a null default is returned unchanged by getDefaultValue.
	 */
	public PropertyDefinition(String name, String type, Object defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
