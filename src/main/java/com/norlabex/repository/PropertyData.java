/*
 * The properties map given to the constructor is kept, not copied, so changes made here and by the
 * caller show in both places.
 */
package com.norlabex.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data node holding a name, a type and named property values; a multiple value is a List.
 */
public class PropertyData implements IPropertyData {

	private String name;
	private String type;
	private Map properties;

	public PropertyData(String name, String type, Map properties) {
		this.name = name;
		this.type = type;
		// A null map is replaced with an empty HashMap, so the lookups and puts below never meet a
		// null map.
		this.properties = properties == null ? new HashMap() : properties;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map getProperties() {
		return properties;
	}

	public Object getPropertyValue(String propertyName) {
		return properties.get(propertyName);
	}

	public List getPropertyListValue(String propertyName) {
		// An absent property gives null, while a single value that is not a List throws
		// ClassCastException.
		return (List) properties.get(propertyName);
	}

	public void setPropertyValue(String propertyName, Object propertyValue) {
		properties.put(propertyName, propertyValue);
	}

	/**
	 * A property that is absent or null counts as single-valued.
	 */
	public boolean isMultipleValue(String propertyName) {
		return properties.get(propertyName) instanceof List;
	}
}
