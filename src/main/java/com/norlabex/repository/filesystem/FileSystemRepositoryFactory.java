/*
 * Configures and creates file-system repositories from properties. configure must run before
 * newInstance. It reads the base path and creates that directory if needed, checks that the
 * security file is there, splits the comma-separated filter list and builds the security helper.
 * newInstance then passes the resulting base, filters and helper to each new FileSystemRepository.
 * The check and the helper creation are package-visible methods, so a subclass in the same package
 * can replace them.
 */
package com.norlabex.repository.filesystem;

import com.norlabex.common.util.properties.IPropertyProvider;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryFactory;
import com.norlabex.repository.RepositoryLog;
import com.norlabex.repository.security.IRepositorySecurityHelper;
import com.norlabex.repository.security.RepositorySecurityHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FileSystemRepositoryFactory implements IRepositoryFactory
{
	public static final String PARAMETER_BASE_PATH =  "repository.filesystem.base.path";
	private static final String FILTERS	=		  "repository.filesystem.filters";

	protected static final String SECURITY_FILENAME        = "users.dat";

	protected File		   base;
	protected String[]     filters;
	protected IRepositorySecurityHelper securityHelper;
    
    /**
     * @see com.norlabex.repository.IRepositoryFactory#configureLogging(String, String, String)
     */
    @Override
    public void configureLogging(String aLogPath, String aLogFileName, String aLogLevel) 
    {
        // Make sure that only the Repository log is modified
        RepositoryLog.refresh(aLogPath, aLogFileName, aLogLevel);
    }
	
	/**
	 * @see IRepositoryFactory#configure(IPropertyProvider)
	 */
	@Override
	public void configure(IPropertyProvider properties) throws GTRepositoryException
	{
		String basePath = properties.getProperty(PARAMETER_BASE_PATH);
		if(basePath == null) {
			// A missing base-path property fails at once, before anything else is configured.
			throw new GTRepositoryException("Error initialising repository: No base path specified!");
		}
		base = new File(basePath);
		if(!base.exists()) {
			//if it doesn't exist, try and create it. If that fails then we can throw an exception
			//as if the creation really has failed then something must be wrong
			if (! base.mkdirs()) {   
				//wait a second and then try once more before giving up
				try{ Thread.sleep(1000); } catch (InterruptedException ie){ } //Ignore exception
		
				// Second attempt after the pause. exists() is checked again because the directory
				// may have appeared in the meantime, and configuration fails only if it is still
				// absent and cannot be made.
				if(! base.exists() && ! base.mkdirs()){
					throw new GTRepositoryException("Error initialising repository: Invalid base path specified!");		
				}
			}
		}
		// Must follow the assignment of base, because the security file is looked up inside it.
		this.verifySecurityFileExists();
		String encodedFilters = properties.getProperty(FILTERS);
		filters = parseEncodedFilters(encodedFilters);
		this.createRepositorySecurityHelper();
	}

	void verifySecurityFileExists() throws GTRepositoryException
	{
		File securityFile = new File(base, SECURITY_FILENAME);
		if(!securityFile.exists())
		{
			throw new GTRepositoryException("Error initialising repository: " +
				"Could not find security file: " +
				SECURITY_FILENAME);
		}
	}

	void createRepositorySecurityHelper()
	{
		securityHelper = new RepositorySecurityHelper(base.getAbsolutePath()+"/"+SECURITY_FILENAME);
	}

	private String[] parseEncodedFilters(String encodedFilters)
	{
		// Null or empty input yields null rather than an empty array. StringTokenizer skips empty
		// tokens, so "a,,b" gives {"a","b"}; spaces are kept, so "a, b" gives {"a"," b"}.
		if(encodedFilters == null || encodedFilters.length() == 0)
		{
			return null;
		}
		StringTokenizer st = new StringTokenizer(encodedFilters,",");
		int size = st.countTokens();
		String[] filters = new String[size];
		for(int i = 0; i < size; i++)
		{
			String token = st.nextToken();
			filters[i] = token;
		}
		return filters;
	}

	/**
	 * @see IRepositoryFactory#newInstance()
	 */
	@Override
	public IRepository newInstance()
	{
		return new FileSystemRepository(base, filters, securityHelper);
	}

	/**
	 * @see IRepositoryFactory#shutdown()
	 */
	@Override
	public void shutdown() {
	}

	/**
	 * Lists only the base-path parameter; the optional filter property is not included.
	 */
	public static List getParameterNames()
	{
		List parameterNames = new ArrayList();
		parameterNames.add(PARAMETER_BASE_PATH);
		return parameterNames;
	}
}
