package com.norlabex.repository;

import java.util.List;

/**
 * Interface to be used to represent an object stored in a repository
 * Repository objects will be subclasses of this or instances
 */

public interface IRepositoryObject 
{	
	/**
	 * The type indicator constant for binary data repository objects.
	 */
	public static final int BINARY = 2;
	
	/**
	 * The type indicator constant for package repository objects.
	 */
	public static final int PACKAGE = 0;
	
	/**
	 * The type indicator constant for text data repository objects.
	 */
	public static final int TEXT = 1;
	/**
	 * The type indicator constant for module repository objects.
	 */
	public static final int MODULE = 3;
	
	
	/**
	 * Get the simple type identifying name
	 */
	public String getTypename();

	/**
	 * Get the simple name associated with the data
	 */
	public String getName();

	/**
	 * Get the simple extension of the object
	 */
	public String getExtension();
	
	/**
	 * Get the simple value associated
	 */
	public Object getValue();

	/**
	 * Get the type of the object
	 */
	public int getType();

	/**
	 * Revision of the object and its versioned children
	 */
	public void setRevision(String version);
	/**
	 * Revision of the object, null until setRevision is called.
	 */
	public String getRevision();
	
	/**
	 * Children are held in insertion order.
	 */
	public void addChild(IRepositoryObject child);
	public List<IRepositoryObject> getChildren();
}
