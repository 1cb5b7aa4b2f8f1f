package com.norlabex.repository;

import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.repository.VersionControlNotificationListener;
import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.common.util.SearchResult;

import java.util.List;
import java.util.Set;

/**
 * Repository access covering listing, objects, properties, version control, search, users and
 * indexing. Paths are repository paths, not local files.
 */
public interface IRepository {
	/**
	 * Returns the capabilities supported by the a repository.
	 * <p>
	 * @return <code>Set</code> containing capabilities supported by the repository.
	 */
	public Set getCapabilities() throws GTRepositoryException;
	
	/**
	 * Adds a root directory under "repositoryURL/userspace" to be used to store update sites
	 * @param userspaceName
	 * @throws GTRepositoryException
	 */
	public void createUserspace( String userspaceName ) throws GTRepositoryException;
	
	
	/**
	 * Returns the names of the modules in the repository
	 * @throws GTRepositoryException
	 */
	public List<String> getModules() throws GTRepositoryException;
	
	
	/**
	 * Creates a modules from repository contents.
	 * @param moduleName
	 * @throws GTRepositoryException
	 */
	public void getModule(String moduleName) throws GTRepositoryException;
	
	
	/**
	 * Create a new module from repository contents
	 * @param moduleName
	 * @param version
	 * @throws GTRepositoryException
	 */
	public void getModule( String moduleName, String version ) throws GTRepositoryException;
	
	
	/**
	 * Logs on to a repository.
	 * <p>
	 * @param username String containing the username used in logging onto the repository.
	 * @param password String containing the password used in logging onto the repository.
	 * @param monitor progress monitor
	 * @throws GTRepositoryException if there is a problem performing a logon.
	 */
	public void login(String username, String password, IRepositoryActionMonitor monitor) throws GTRepositoryException;

	/**
	 * Logs on to a repository.
	 * <p>
	 * @param username String containing the username used in logging onto the repository.
	 * @param password String containing the password used in logging onto the repository.
	 * @throws GTRepositoryException if there is a problem performing a logon.
	 */
	public void login(String username, String password) throws GTRepositoryException;
	/**
	 * Number of stages a login reports, so a monitor can size its progress bar before currentStage
	 * calls arrive.
	 */
	public int getNumStagesInLogin();

	/**
	 * Logs on to a repository.
	 * <p>
	 * @param username String containing the username used in logging onto the repository.
	 * @param password String containing the password used in logging onto the repository.
	 * @param repositoryLocation String representing (URL) of the target repository
	 * @param monitor progress monitor
	 * @throws GTRepositoryException if there is a problem performing a logon.
	 */
	public void login(String username, String password, String repositoryLocation, IRepositoryActionMonitor monitor) throws GTRepositoryException;

	/**
	 * Is there a versioning system behind this repository interface?
	 */
	public boolean isVersionControlRepositoryAvailable();
	
	/**
	 * Logs on to a repository.
	 * <p>
	 * @param username String containing the username used in logging onto the repository.
	 * @param password String containing the password used in logging onto the repository.
	 * @param repositoryLocation String representing (URL) of the target repository
	 * @throws GTRepositoryException if there is a problem performing a logon.
	 */
	public void login(String username, String password, String repositoryLocation) throws GTRepositoryException;
	
	/**
	 * after a login attempt to the url set in the properties object, this returns the reason
	 * @return string containing information on the reason the login failed
	 */
	public String getServerConnectionFailReason();
	
	/**
	 * Logs off of a repository.
	 * <p>
	 * @throws GTRepositoryException if there is a problem performing a logout.
	 */
	public void logout() throws GTRepositoryException;
	

	/**
	 * Return a directory listing of the path supplied.
	 * <p>
	 * @param path String representing the repository path to list.
	 * @return Collection of <code>RepositoryEntry</code> objects.
	 * @throws GTRepositoryException if there is a problem retrieving a listing.
	 * @see RepositoryEntry
	 */
	public List getListing(String path) throws GTRepositoryException;

	/**
	 * Same as the above, but retrieves the listing for a specific version.
	 * @param path
	 * @param version
	 * @throws GTRepositoryException
	 */
	public List getListing(String path, String version) throws GTRepositoryException;

	/**
	 * Listing of the whole repository rather than one path.
	 */
	public List getFullListing() throws GTRepositoryException;

	/**
	 * Returns a list of paths for all files associated with the given path.
	 * @param kind the kind of association
	 * @param path
	 */
	public List<String> getAssociatedFilePaths(int kind, String path) throws GTRepositoryException;
	
	/**
	 * Adds a new package to the specified path.
	 * @param path New package path.
	 */
	public void createPackage(String path) throws GTRepositoryException;

	/**
	 * Get the info for a specific entry in the repository
	 * @param path of the info we want to retrieve
	 * @return a RepositoryEntry containing the info
	 * @throws GTRepositoryException
	 */
	public RepositoryEntry getInfo(String path) throws GTRepositoryException;
	
	/**
	 * Get a specified repository object.
	 * @param path of the package to retrieve
	 * @return an identified object with access to the data
	 * @throws GTRepositoryException
	 */
	public IRepositoryObject getObject(String path) throws GTRepositoryException;

	/**
	 * Get a specified version of a file from the repository. 
	 * @param path of the package to retrieve
	 * @param version the name of the version you wish to retrieve
	 * @return an identified object with access to the data
	 * @throws GTRepositoryException
	 */
	public IRepositoryObject getObjectAtVersion(String path, String version) throws GTRepositoryException;
	
	/**
	 * Returns the specified repository object at the given versioned label. A label is in a sense
	 * a symbolic name given to a version (i.e. "v2.0", "latest", etc.)
	 * @param path
	 * @param label
	 * @throws GTRepositoryException
	 */
	public IRepositoryObject getObject(String path, String label) throws GTRepositoryException;


	/**
	 * Add an object to the repository. This creates a new version beneath the path entry.
	 * @param path in the repository of the data entry
	 * @param object an identified object with access to the data
	 * @throws GTRepositoryException
	 */
	public void putObject(String path, IRepositoryObject object) throws GTRepositoryException;


	/**
	 * Delete a file from the repository. This applies to a file or directory at the path specified
	 * and all versions contained
	 * @param path of the file or directory to delete
	 * @throws GTRepositoryException
	 */
	public void delete(String path) throws GTRepositoryException;

	
	/**
	 * Get a specified property from the repository.
	 * @param path The name of the corresponding repository entry.
	 * @return IProperty The data corresponding to the named property.
	 */
	public IProperty getProperty(String path,String propertyName) throws GTRepositoryException;
	/**
	 * Get a specified property from the repository.
	 * @param path The name of the corresponding repository entry.
	 * @param version
	 * @return IProperty The data corresponding to the named property.
	 */
	public IProperty getProperty(String path,String propertyName, String version) throws GTRepositoryException;


	/**
	 * Add or replace a property in the repository with the given name.
	 * @param propertyName the name used to query the data element from the repository
	 * @param data the data to add to the repository as a simple object
	 */
	public void setProperty(String path,String propertyName, IProperty data)  throws GTRepositoryException;
	
	
	/**
	 * Move a file or package in the repository.
	 * @param source path of the existing file or package
	 * @param destination path of the file or package
	 * @throws GTRepositoryException
	 */
	public void move(String source, String destination) throws GTRepositoryException;
	
	
	/**
	 * Make a copy of a file in the repo.
	 * @param source path of the existing file or package
	 * @param destination path of the file or package
	 * @throws GTRepositoryException
	 */
	public void copy(String source, String destination) throws GTRepositoryException;
	

	/**
	 * Check in changes to the path, in a nutshell, this updates commands like SQL commit.
	 * @param path the existing file or package
	 * @param commitMessage 
	 * @param closeLock closes the lock if it exists
	 * @return true if the checkin was succesful
	 * @throws GTRepositoryException if the checkin fails
	 */
	boolean checkin(String path, String commitMessage, boolean closeLock)  throws GTRepositoryException;
	
	/**
	 * Same as above function but takes multiple paths
	 * @param paths array of paths
	 * @param commitMessage
	 * @param closeLock
	 * @return true if successful
	 * @throws GTRepositoryException
	 */
	boolean checkin(String[] paths, String commitMessage, boolean closeLock)  throws GTRepositoryException;	
	
	/**
	 * Checkout a file or directory in the current copy of the repository identified by the path<br>
	 * When checking out a file, you will have to check it back in at some point.<br>
	 * When checking out a directory, this is akin to performing a recursive check-out.<br>
	 * @param path of the file to check-out
	 * @throws GTRepositoryException
	 * @param recurse - should the operation be performed recursively (i.e. on all the children)
	 */
	void checkout(String path, boolean recurse) throws GTRepositoryException;

	/**
	 * Unlocks a file or directory in the current copy of the repository identified by the path<br>
	 * @param path of the file to unlock
	 * @throws GTRepositoryException
	 * @param recurse - should the operation be performed recursively (i.e. on all the children)
	 */
	void unlock(String path, boolean recurse) throws GTRepositoryException;
	
	/**
	 * Signals that the contents of the repository locally stored have been modified. See update.
	 * @param path of file or package in the repository
	 * @throws GTRepositoryException
	 */
	void update(String path) throws GTRepositoryException;

	/**
	 * Updates a path to the given revision
	 * @param path of file or package in the repository
	 * @param revision to update to
	 * @throws GTRepositoryException
	 */
	void update(String path, String revision) throws GTRepositoryException;

	/**
	 * Reverts the local copy of the repository back to it's original state.
	 * @throws GTRepositoryException
	 */
	void revert(String path) throws GTRepositoryException;
	

	/**
	 * Add a label string to the existing version of the specified file or package
	 * @param path Path of file or package in the repository
	 * @param label An arbitrary string to mark the version
	 * @throws GTRepositoryException
	 */
	void addLabel(String path, String label) throws GTRepositoryException;
	
	
	/**
	 * Get the list of labels associated with the version of the given file or package
	 * @param path of file or package in the repository
	 * @return list of labels of the file or package in the repository
	 * @throws GTRepositoryException
	 */
	public List getLabels(String path) throws GTRepositoryException;


	/**
	 * Remove a label string from the existing version of the specified file or package
	 * @param path Path of file or package in the repository
	 * @param label An arbitrary string to mark the version
	 * @throws GTRepositoryException
	 */
	void removeLabel(String path, String label) throws GTRepositoryException;

	
	/**
	 * Get the version history of a file or package in the repository
	 * @param path of file or package in the repository
	 * @return version history corresponding to a file or package in the repository
	 * @throws GTRepositoryException
	 */
	public IVersionHistory getVersionHistory(String path) throws GTRepositoryException;
	
	/**
	 * Replace an entry in the repository with a new one, removes the old
	 * @param path to be replaced(must exist)
	 * @param newFileName new path entry to be used
	 * @throws GTRepositoryException
	 */
	public void replace(String path, String newFileName) throws GTRepositoryException;


	/**
	 * Search facility to identify specific entries.
	 * @param property text to search for
	 * @param pathFilter path to restrict the search to
	 * @param advancedTextSearch whether the text is a Lucene query
	 * @throws GTRepositoryException
	 */
	public List<SearchResult> searchForText(String property, String pathFilter, boolean advancedTextSearch) throws GTRepositoryException;
	
	
	/**
	 * Search content of one or more types
	 * @param typeName The name of the type you wish to search for.
	 * @param baseLocation The path to restrict the search to.
	 * @return A list of SearchResult objects.
	 * @throws GTRepositoryException
	 */
	public List<SearchResult> searchForType(String typeName, String baseLocation) throws GTRepositoryException;
	/**
	 * Plural form of searchForType, taking the type names in the same single argument, separated by commas.
	 */
	public List<SearchResult> searchForTypes(String typeNames, String baseLocation) throws GTRepositoryException;
	/**
	 * Text search restricted to the named content types.
	 */
	public List<SearchResult> searchForTextInTypes(String text, List<String> typeNames) throws GTRepositoryException;
	
	
	/**
	 * Search for imports of the given path
	 * @param path to find imports of
	 * @return list of file names which import the path
	 * @throws GTRepositoryException
	 */
	public List<SearchResult> searchImports(String path) throws GTRepositoryException;
	
	/**
	 * Search for name starting with 
	 * @param search term used to catch files starting with requested name
	 * @return list of results from the search
	 * @throws GTRepositoryException
	 */
	public List<SearchResult> searchForName(String search) throws GTRepositoryException;

	
	
	/**
	 * Shutdown a repository and free up any resources it was using
	 * @throws GTRepositoryException
	 */
	void shutdown() throws GTRepositoryException;
	
	/**
	 * Checks if the repository path exists
	 * @param path
	 * @return true if the entry or property exists
	 * @throws GTRepositoryException
	 */
	boolean exists(String path) throws GTRepositoryException;
	
	
	/**
	 * Get the contents of the module as a ZIP archive
	 * @param module name
	 * @return null if the specified module does not exist
	 * @throws GTRepositoryException
	 */
	byte[] getModuleContents(String module, String version, String manifestContents) throws GTRepositoryException;
	
	
	/**
	 * Get the list of accounts.
	 */
	public List getUserList() throws GTRepositoryException;
	
	/**
	 * Account management taking the account details as a RepositoryUserInfo.
	 */
	public void addUser(RepositoryUserInfo userInfo) throws GTRepositoryException;
	public void updateUser(RepositoryUserInfo userInfo) throws GTRepositoryException;
	
	/**
	 * Deletes a user from the repository
	 * @param email
	 * @throws GTRepositoryException
	 */
	public void delUser(String email) throws GTRepositoryException;
	
	
	/**
	 * Get a child of a specified repository object at the given version.
	 * @param path of the package to retrieve
	 * @param childName of child of package to retrieve
	 * @return an identified object with access to the data
	 * @throws GTRepositoryException
	 */
	public IRepositoryObject getChildObjectAtVersion(String path, String childName, String version) throws GTRepositoryException;
	
	

	/**
	 * Forces getInfo to refresh the version info for a entry in the repository.
	 * @param path of the info we want to retrieve
	 * @throws GTRepositoryException
	 */
	public void refreshVersionInfo(String path) throws GTRepositoryException;
	
	
	/***
	 * Returns set of changes currently checked out.
	 * Also include incoming files (commit revision -1) and conflicts
	 */
	public List getChangeSetForCommit(String path) throws GTRepositoryException;
	
	
	/***
	 * Returns the set of changes for an update of the path.
	 */
	public List getChangeSetForUpdate(String path) throws GTRepositoryException;
	
	
	/***
	 * returns region to be cleaned up
	 * locks and files
	 */
	public List getChangeSetForRevert(String path) throws GTRepositoryException;


	/***
	 * Add a object to the version control listen for username and password requests
	 */
	public void addVersionControlAuthenticationListener(VersionControlPromptListener promptListener);
	
	
	/***
	 * Add a object to version control to listen for all operation messages.
	 */
	public void setNotificationListener(VersionControlNotificationListener notifyListener);
	
	
	/***
	 * Returns true if the files that were deleted from the server should be shown in the listing
	 */
	public boolean showDeletedFiles();

	/**
	 * Description of the current connection.
	 */
	public String getConnectionDetails();

	/**
	 * Building, refreshing and checking the search index. disableIndexWorkspace turns workspace
	 * indexing on or off according to its flag.
	 */
	public void indexWorkspace()throws GTRepositoryException;
	
	public void indexPath(String path)throws GTRepositoryException;
	
	public boolean hasIndex() throws GTRepositoryException;

	public void refreshIndex(String path) throws GTRepositoryException;

	public void disableIndexWorkspace(boolean value)throws GTRepositoryException;

	public boolean isIndexUpToDate() throws GTRepositoryException;

	public boolean isIndexCorrupted() throws GTRepositoryException;

	/**
	 * Who holds the lock on the path.
	 */
	public String getLockOwner(String path) throws GTRepositoryException;

	public boolean doesIndexRequireUpgrade() throws GTRepositoryException;
	
	public String getFullRepositoryPath() throws GTRepositoryException;

	/**
	 * Conflict resolution: keep the local copy, take the server copy, or mark the merged result as
	 * resolved.
	 */
	public void resolveUsingMine(String path) throws GTRepositoryException;

	public void resolveUsingTheirs(String path) throws GTRepositoryException;
	
	public void resolveAsMerged(String path) throws GTRepositoryException;
	
	public List getFilesWithConflicts(String path) throws GTRepositoryException;
	
	public boolean isLoggedIn() throws GTRepositoryException;

	/** Checks the file locally, calculates original encoding, converts to UTF-8 and recomitts it back to the repository.
	 * Returns immediately if the file is already in UTF-8.
	 * @param path
	 * @return true if something was changed, false otherwise (file already UTF-8 or not here for some reason)
	 * @throws GTRepositoryException
	 */
	public boolean checkAndFixEncoding(String path) throws GTRepositoryException;

	
}
