package com.norlabex.repository;

import java.util.List;
import java.util.Map;

/**
 * A property data object represents a data holding node that contains name & property attributes.
 */
public interface IPropertyData {

	/**
	 * A data node's name and type.
	 */
	public String getName();
	public void setName(String name);
	
	public String getType();
	public void setType(String type);

	/**
	 * Method to be able to get all properties from the node 
	 * @return a map of all the properties in the node, indexed by property name
	 */
	public Map getProperties();
	/**
	 * Get the value of the named property in the node
	 * @param propertyName
	 * @return the value of the named property or null if it doesn't exist
	 */
	public Object getPropertyValue(String propertyName);
	
	/**
	 * Values of a multi-valued property; isMultipleValue tells whether the property is one.
	 */
	public List getPropertyListValue(String propertyName);

	
	/**
	 * Adds or replaces the named property's value.
	 */
	public void setPropertyValue(String propertyName, Object propertyValue);
	
	/**
	 * Check if the named property is a multiple valued property in the node 
	 * @param propertyName
	 * @return false if the property is a single valued property (the property might not exist as well), true if is multiple valued property
	 */
	public boolean isMultipleValue(String propertyName);
	
}
