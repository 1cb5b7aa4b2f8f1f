package com.norlabex.repository;

import com.norlabex.common.util.properties.IPropertyProvider;

/**
 * An interface for repository factory classes.
 * The life cycle of a repository factory looks a follows: 
 * <p/>
 * <ol>
 * <li>create factory object</li>
 * <li>configure it with a property definitions object</li>
 * <li>create repository objects through its factory method.</li>
 * </ol>
 */

public interface IRepositoryFactory {
	
	/**
	 * Configures a repository factory using property definition object.
	 * <p>
	 * @param propertyDefinitions An object with property definitions.
	 * @throws GTRepositoryException if the factory could not be configured
	 */
	public void configure(IPropertyProvider propertyDefinitions) throws GTRepositoryException;
	
	/***
	 * Configures the logging behavior of the repository factory
	 * @param ifFolder
	 * @param ifFilename
	 * @param ifLevel
	 */
	public void configureLogging(String ifFolder, String ifFilename, String ifLevel );
	
	/**
	 * Creates an instance of the repository class with this factory has been associated.
	 * <p>
	 * @return A new repository instance.
	 */
	public IRepository newInstance();

	/*
	 * Attempts to close any open connections and clean up any remaining resources.
	 * @throws GTRepositoryException
	 */
	public void shutdown() throws GTRepositoryException;
}
