/*
 * Configures a filesystem repository backed by Subversion: configure reads the base settings, then
 * the repository URL and the trunk, labels and branches directory names, and newInstance wraps a
 * new SVNVersionControl in a caching repository. configure must run first, since it sets the
 * values newInstance passes on.
 */
package com.norlabex.repository.filesystem;

import com.norlabex.common.util.properties.IPropertyProvider;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepository;

import java.util.List;

public class SVNFileSystemRepositoryFactory extends FileSystemRepositoryFactory
{

	public static final String REPOSITORY_URL = "svn.base.url";

	public static final String LABELS_DIR = "svn.labels.dir";

	public static final String BRANCHES_DIR = "svn.branches.dir";

	public static final String TRUNK_DIR = "svn.trunk.dir";
	
	String repositoryURL;
	
	private String labelsDir;
	
	private String trunkDir;
	
	private String branchesDir;
	
	public static List getParameterNames()
	{
		List parameterNames = FileSystemRepositoryFactory.getParameterNames();
		// Only the URL and trunk keys are added to the base names.
		parameterNames.add(REPOSITORY_URL);
		parameterNames.add(TRUNK_DIR);
		
		return parameterNames;
	}
	
	public void configure(IPropertyProvider provider) throws GTRepositoryException
	{
		super.configure(provider);
		
		repositoryURL = provider.getProperty(REPOSITORY_URL);
		// The URL is required; an empty string passes this test and is then rejected by
		// checkRepositoryUrl, as it starts with no accepted scheme.
		if(repositoryURL==null)
		{
			throw new GTRepositoryException("Error creating svn version control provider. The property " + REPOSITORY_URL + " must be provided");
		}
		
		trunkDir = provider.getProperty(TRUNK_DIR);
		// Missing or empty directory names fall back to "trunk", "labels" and "branches".
		if(trunkDir==null || trunkDir.equals(""))
		{
			trunkDir = "trunk";
		}
		
		labelsDir = provider.getProperty(LABELS_DIR);
		if(labelsDir==null || labelsDir.equals(""))
		{
			labelsDir = "labels";
		}
		
		branchesDir = provider.getProperty(BRANCHES_DIR);
		if(branchesDir==null || branchesDir.equals(""))
		{
			branchesDir = "branches";
		}
		
		checkRepositoryUrl();
	}
	
	private void checkRepositoryUrl() throws GTRepositoryException
	{
		if(!repositoryURL.startsWith("svn://") && !repositoryURL.startsWith("svn+ssh://") && !repositoryURL.startsWith("http://")
				&& !repositoryURL.startsWith("https://") && !repositoryURL.startsWith("file:///"))
		{
			throw new GTRepositoryException("Error creating svn version control provider. The subversion repository URL provided is Malformed");
		}
	}
	
	public IRepository newInstance()
	{
		SVNVersionControl vcProvider = new SVNVersionControl(repositoryURL,
				trunkDir, labelsDir);

		return new VersionInfoCachingRepository(base, filters, securityHelper,
				vcProvider);
	}
	
}
