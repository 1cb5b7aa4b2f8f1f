package com.norlabex.repository.init;

import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryObject;

import java.util.List;

/**
 * Read access to a repository set up once per process, plus a startup wait for callers that may
 * run before the repository is reachable.
 */
public interface IRepositoryInitialiser
{


	/**
	 * Returns the IProperty with the given propertyPath for the object at the given address.
	 * @param address the address of the object or property to be found
	 * @param propertyPath can be either just the name of the property or contain relative node names (denoted by a /) if necessary.
	 * @return the specified property if it exists, or null if it does not
	 * @throws GTRepositoryException if there is a problem getting the property
	 */
	public IProperty getProperty(String address, String propertyPath)throws GTRepositoryException;;

	/**
	 * Gets a list of names of children at the specified location address
	 * @param location the address to list children for
	 * @return a list of names of children at <code>location</code>
	 * @throws GTRepositoryException if there is a problem at obtaining the children.
	 */
	public List getListing(String location) throws GTRepositoryException;


	/**
	 * This methods gets an IRepositoryObject
	 * @param address a string containing the address of the object in the system.
	 * @return the IRepositoryObject at given address
	 * @throws GTRepositoryException if the address does not exist.
	 */
	public IRepositoryObject getObject(String address) throws GTRepositoryException;

	/**
	 * Used by JUnit tests to set up test configuration where no
	 * repository set up has been done in the application server.
	 * @param testRepository The repository to use.
	 */
	public void setTestRepository(IRepository testRepository);

	/**
	 * A method to wait for the repository to become available during startup.
	 * This can be used in situations where the repository is not available
	 * from the outset due to it being started concurrently during a cold
	 * boot of the system. Some services / processors can use this to initialise
	 * only when repository is available.
	 * 
	 * @return true if the repository is now available, false if it gets to
	 * 		10th retry and still not available.
	 */
	public boolean waitForStartUp();

}
