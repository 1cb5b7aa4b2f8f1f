package com.norlabex.repository.importing;

import com.norlabex.common.util.importing.IImportSource;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.TextProperty;

/**
 * Provides functionality common to all import sources.
 */
public abstract class AbstractImportSource implements IImportSource {

	/** The repository to import objects into */
	protected IRepository repository;
	
	/**
	 * Gets the repository that objects are being imported into.
	 * 
	 * @return IRepository
	 */
	public IRepository getRepository() {
		return repository;
	}
	
	/**
	 * Sets the repository.
	 */
	public void setRepositoryObject(IRepository repository) {
		this.repository = repository;
	}
	
	/** 
	 * Helper method to create a minimal module.xml file if one doesn't exist in the source.
	 * @param moduleName
	 */
	protected void createModuleFile(String moduleName) {
		StringBuilder buffer = new StringBuilder(300);
	    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	    buffer.append("<!DOCTYPE Module []>\n");
		buffer.append("<Module\n");
		buffer.append("name=\"");
		// escape the name so it can't break out of the attribute
		buffer.append(moduleName.substring(1).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"));
		buffer.append("\"\n");
		buffer.append("accessRights=\"rw\"\n");
		buffer.append("description=\"Please enter a description for this module\"\n");
		buffer.append("creator=\"Unknown\"\n");
		buffer.append("creationDate=\"Unknown\"\n");
		buffer.append("version=\"2.4.0\"\n />\n");
		
		IProperty value = new TextProperty(buffer.toString());
		
		// Set the property on the repository 
		try {
			RepositoryEntry entry = repository.getInfo(moduleName);
			// A versioned module has to be checked out before its content can be written.
			if (entry.isVersioned() && !entry.isCheckedOut())
				repository.checkout(moduleName, true);
			repository.setProperty(moduleName, "content", value);
		} catch (GTRepositoryException er) {
			// Failures are only printed, so the import goes on without a module file.
			er.printStackTrace();
		}
		
	    
	}
	
}
