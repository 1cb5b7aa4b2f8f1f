package com.norlabex.repository;

/**
 * A property definition is a template of a property. It may define the name of the property,
 * its type and a default value.
 */
public interface IPropertyDefinition {
	
	/**
	 * Name, type and default value that a property created from this definition starts from.
	 */
	public String getName();
	
	public String getType();
	
	public Object getDefaultValue();
}
