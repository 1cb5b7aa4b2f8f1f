package com.norlabex.repository.filesystem;

import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.security.IRepositorySecurityHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Extension of File System Repository that gets its version control information from a cache of the contents
 * of the repository. Version control information is cached as it is retrieved, i.e. the first time the version
 * information of a file is requested, the VC info for all siblings of the file is cached as well.
 */
public class VersionInfoCachingRepository extends FileSystemRepository {
	/** The cache mapping paths to CachedVersionInfo */
	private final Hashtable cache = new Hashtable();
	/**
	 * Keys in insertion order, oldest first, so cacheInfo can evict the oldest entry when the
	 * cache is full. It must hold the same keys as cache.
	 */
	private final LinkedList cacheOrder = new LinkedList();
	
	/**
	 * Every cache key uses this separator, so '\\' and '/' paths map to the same entry.
	 */
	private static final char CACHE_PATH_SEPERATOR = '/';
	
	/** The size of the cache (number of entries) */
	private static int CACHE_SIZE = 2000;

	/** 
	 * Creates the repository with the given security helper and
	 * version control provider.	
	 */
	public VersionInfoCachingRepository(File base, String[] filters, IRepositorySecurityHelper securityHelper, IVersionControlProvider versionControlProvider) {
		super(base, filters, securityHelper, versionControlProvider);
	}
	
	/**
	 * Caches version information on sibling files of the given file.  Assumes the parent of <code>file</code> is a directory
	 * 
	 * @param file The file.
	 */
	private CachedVersionInfo cacheSiblingVersionInfo(IFile file) throws GTRepositoryException {	
		// One provider call returns info for the file and all of its siblings. All of them are
		// cached, so later lookups in the same directory hit the cache.
		CachedVersionInfo[] info = versionControlProvider.getSiblingVersionControlInfo(file);
		CachedVersionInfo returnVal = null;
		
		String originalFilePath = getCacheKey(file);
		
		// Every sibling is cached, not just the requested file. returnVal stays null if the
		// provider's list does not contain the file.
		for (int i = 0; i < info.length; i++) {
			String cacheKey = getCacheKey(info[i].getPath());
			
			if (cacheKey.equals(originalFilePath))
				returnVal = info[i];
			
			// This runs before caching so the stored entry already carries the inherited added
			// flag.
			setAsAddedIfParentAdded(info[i], cacheKey);

			cacheInfo(info[i], cacheKey);
		}
		
		return returnVal;
	}

	/**
	 * For cases where an entire package is added to the repository, all children are 
	 * marked as added.  Given a CachedVersionInfo and its cache key, this method will
	 * set the info as "added" if one of its parents has been added.
	 * 
	 * @param info The CachedVersionInfo to test.
	 * @param cacheKey The cache key of the CachedVersionInfo.
	 */
	private void setAsAddedIfParentAdded(CachedVersionInfo info, String cacheKey) {
		CachedVersionInfo parentInfo = info;
		String parentToCheck = cacheKey;
		
		// Walks up the key one segment at a time and stops at the first ancestor missing from the
		// cache or once info is marked added. Only cached ancestors count, so an uncached parent
		// ends the walk even if a higher ancestor was added.
		while (parentInfo != null && !info.isAdded()) {
			// With "a/b/c", this checks "a/b", then "a". A key with no separator gives lastIndexOf
			// of -1, and substring then throws.
			parentToCheck = parentToCheck.substring(0, parentToCheck.lastIndexOf(CACHE_PATH_SEPERATOR));
			parentInfo = (CachedVersionInfo) cache.get(parentToCheck);
			
			if (parentInfo != null && parentInfo.isAdded()) {
				info.setAdded(true);
			}
		}
	}
	
	/**
	 * Gets the key into the cache for the given file
	 * 
	 * @param file The file
	 */
	private String getCacheKey(IFile file) throws GTRepositoryException {
		return getCacheKey(VersionControlUtil.getCanonicalPath(file));
	}
	
	/**
	 * Gets the key into the cache for the given path.
	 * 
	 * @param path The path.
	 * @return String
	 */
	private String getCacheKey(String path) {
		// Null and empty paths are returned unchanged, so the caller sees null or "" instead of an
		// exception.
		if (path == null || path.length() == 0)
			return path;
		else
			return path.replace('\\', CACHE_PATH_SEPERATOR);
	}
	
	/**
	 * Gets the cached version info for the given file. 
	 * 
	 * @param file
	 * @return CachedVersionInfo
	 */
	private CachedVersionInfo getCachedInfo(IFile file) throws GTRepositoryException {
		// On a miss, the whole sibling set is fetched and cached. It can still return null when
		// the provider does not report the file.
		CachedVersionInfo info = (CachedVersionInfo) cache.get(getCacheKey(file));
		
		if (info == null) {
			info = cacheSiblingVersionInfo(file);
		}
		
		return info;
	}
	
	/* (non-Javadoc)
	 * @see com.norlabex.repository.filesystem.FileSystemRepository#isVersioned(com.norlabex.repository.filesystem.IFile)
	 */
	@Override
	protected boolean isVersioned(IFile file) throws GTRepositoryException { 
		CachedVersionInfo versionInfo = getCachedInfo(file);
		
		// A null result means the provider had no info for this file, so the superclass answers
		// instead.
		if (versionInfo != null) 
			return versionInfo.isVersioned();
		else 
			return super.isVersioned(file);
	}

	/* (non-Javadoc)
	 * @see com.norlabex.repository.filesystem.FileSystemRepository#isCheckedOut(com.norlabex.repository.filesystem.IFile)
	 */
	@Override
	protected boolean isCheckedOut(IFile file) throws GTRepositoryException { 
		CachedVersionInfo versionInfo = getCachedInfo(file);
		
		if (versionInfo != null) 
			return versionInfo.isCheckedOut();
		else 
			return super.isCheckedOut(file);
	}

	/* (non-Javadoc)
	 * @see com.norlabex.repository.filesystem.FileSystemRepository#isModified(com.norlabex.repository.filesystem.IFile)
	 */
	@Override
	protected boolean isModified(IFile file) throws GTRepositoryException { 
		CachedVersionInfo versionInfo = getCachedInfo(file);
		
		if (versionInfo != null) 
			return versionInfo.isModified();
		else 
			return super.isModified(file);
	}

	/* (non-Javadoc)
	 * @see com.norlabex.repository.filesystem.FileSystemRepository#isAdded(com.norlabex.repository.filesystem.IFile)
	 */
	@Override
	protected boolean isAdded(IFile file) throws GTRepositoryException { 
		CachedVersionInfo versionInfo = getCachedInfo(file);
		
		if (versionInfo != null) 
			return versionInfo.isAdded();
		else 
			return super.isAdded(file);
	}

	/* (non-Javadoc)
	 * @see com.norlabex.repository.filesystem.FileSystemRepository#hasModifiedChildren(com.norlabex.repository.filesystem.IFile)
	 */
	@Override
	protected boolean hasModifiedChildren(IFile file) throws GTRepositoryException {
		CachedVersionInfo versionInfo = getCachedInfo(file);
		
		if (versionInfo != null) 
			return versionInfo.hasModifiedChildren();
		else 
			return super.hasModifiedChildren(file);
	}

	/* (non-Javadoc)
	 * @see com.norlabex.repository.filesystem.FileSystemRepository#getVersion(com.norlabex.repository.filesystem.IFile)
	 */
	@Override
	protected String getVersion(IFile file) throws GTRepositoryException {
		CachedVersionInfo versionInfo = getCachedInfo(file);
		
		if (versionInfo != null) 
			return versionInfo.getVersion();
		else 
			return super.getVersion(file);
	}

	/* (non-Javadoc)
	 * @see com.norlabex.repository.filesystem.FileSystemRepository#isDeleted(com.norlabex.repository.filesystem.IFile)
	 */
	@Override
	protected boolean isDeleted(IFile file) throws GTRepositoryException { 
		CachedVersionInfo versionInfo = getCachedInfo(file);
		
		if (versionInfo != null) 
			return versionInfo.isDeleted();
		else 
			return super.isDeleted(file);
	}

	/* (non-Javadoc)
	 * @see com.norlabex.repository.IRepository#refreshVersionInfo(java.lang.String)
	 */
	@Override
	public void refreshVersionInfo(String path) throws GTRepositoryException {
		
		IFile file = getFileForPath(path);
		String actualPath = getCacheKey(file);
		String dirPath = actualPath;
		
		// For "pkg/x.xml", dirPath becomes "pkg/x", so the type file and its matching directory
		// subtree are dropped together.
		if (actualPath.endsWith(".xml")) {
			dirPath = actualPath.substring(0, actualPath.lastIndexOf(".xml"));
		}
		
		Enumeration cacheKeys = cache.keys();
		
		while (cacheKeys.hasMoreElements()) {
			String cachedPath = (String) cacheKeys.nextElement();
			
			// Matching on dirPath plus the separator drops everything below the directory. It will
			// not drop a sibling that only shares the prefix, such as "pkg/xy".
			if (cachedPath.startsWith(dirPath + CACHE_PATH_SEPERATOR) ||
			    cachedPath.equals(actualPath) || cachedPath.equals(dirPath)) {
				// The key is removed from cacheOrder too, so eviction never pops a key that is no
				// longer in cache.
				cache.remove(cachedPath);
				cacheOrder.remove(cachedPath);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.norlabex.repository.filesystem.AbstractFileSystemRepository#getListing(java.lang.String)
	 */
	@Override
	public List getListing(String path) throws GTRepositoryException {
		List fileList = super.getListing(path);
		
		// Now go get any deleted children files/modules
		if (versionControlProvider.showDeletedFiles() && !path.equals("/")) {
			// From here on, path is the absolute workspace path, which is the form cache keys use.
			path = VersionControlUtil.getCanonicalPath(workspace) + path;
			
			String cacheKey = getCacheKey(path);
			CachedVersionInfo cachedInfo = (CachedVersionInfo) cache.get(cacheKey);
			
			if (cachedInfo != null && cachedInfo.isVersioned()) {
				// An empty listing means the directory's children were never fetched through
				// siblings, so they are loaded here before deleted entries are looked for.
				if (fileList.size() == 0) {
					IFile parentFile = new SimpleFile(cacheKey);
					cacheChildVersionControlInfo(parentFile);
				}
				
				// Only entries already in the cache are found, so deleted children show up only
				// once their info has been cached.
				List deletedChildren = getDeletedChildren(cacheKey);
				
				if (deletedChildren != null && deletedChildren.size() > 0)
					fileList.addAll(deletedChildren);
			}
		}
		
		return fileList;
	}
	
	
	/**
	 * Caches info for every child of parentFile, applying inherited added state as
	 * cacheSiblingVersionInfo does.
	 */
	private void cacheChildVersionControlInfo(IFile parentFile) throws GTRepositoryException {	
		CachedVersionInfo[] info = versionControlProvider.getChildVersionInfo(parentFile);
		
		for (int i = 0; i < info.length; i++) {
			String cacheKey = getCacheKey(info[i].getPath());
			
			setAsAddedIfParentAdded(info[i], cacheKey);

			cacheInfo(info[i], cacheKey);
		}
	}
	
	/**
	 * Caches the <code>info</code> with the key <code>cacheKey</code>.
	 * 
	 * @param info The CachedVersionInfo to cache.
	 * @param cacheKey The key at which to cache <code>info</code>.
	 */
	private void cacheInfo(CachedVersionInfo info, String cacheKey) {	
		// evict the oldest entry when the cache is full
		if (cache.size() >= CACHE_SIZE && !cache.containsKey(cacheKey)) {
			// When the cache is full, the oldest inserted key is dropped first. Re-caching an
			// existing key replaces its info and keeps its one cacheOrder entry.
			String path = (String) cacheOrder.removeFirst();
			
			cache.remove(path);
		}
		
		if (cache.put(cacheKey, info) == null)
			cacheOrder.addLast(cacheKey);
	}

	/**
	 * Gets the RepositoryEntries for Children of the parentCacheKey which represent versioned
	 * files that have been deleted.
	 * 
	 * @param parentCacheKey
	 * @return List
	 */
	private List getDeletedChildren(String parentCacheKey) {
		ArrayList deletedFiles = new ArrayList();
		Enumeration cacheKeys = cache.keys();
		
		while (cacheKeys.hasMoreElements()) {
			String cachedPath = (String) cacheKeys.nextElement();
			
			// The separator in the prefix keeps "pkg/ab" from matching parent "pkg/a".
			if (cachedPath.startsWith(parentCacheKey + CACHE_PATH_SEPERATOR)) {
				CachedVersionInfo childVersionInfo = (CachedVersionInfo) cache.get(cachedPath);
				
				if (childVersionInfo.isDeleted()) {
					String relativePath = cachedPath.substring(parentCacheKey.length()+1);
					// Only direct children count. A relative path that still contains a separator
					// belongs to a deeper level.
					if (relativePath.indexOf(CACHE_PATH_SEPERATOR) < 0) {
						RepositoryEntry deletedRepEntry = createDeletedRepositoryEntry(childVersionInfo, cachedPath);
						if (deletedRepEntry != null)
							deletedFiles.add(deletedRepEntry);
					}
				}
				
			}
		}
		return deletedFiles;
	}
	
	/**
	 * Creates a RepositoryEntry for a deleted file.
	 * 
	 * @param childVersionInfo
	 * @param cacheKey
	 * @return RepositoryEntry
	 */
	private RepositoryEntry createDeletedRepositoryEntry(CachedVersionInfo childVersionInfo, String cacheKey) {
		IFile file = new SimpleFile(childVersionInfo.getPath());
		// Anything without ".xml" is treated as a directory.
		boolean isDir = !cacheKey.endsWith(".xml");
		boolean isPackage = false;
		
		if (isDir) {
			String typeFile = cacheKey + ".xml";
            // A directory with no cached ".xml" sibling is a package. If that type file exists,
            // the entry is reported through the type file instead.
            isPackage = cache.get(typeFile) == null;
		}
		
		// a directory with a matching type file is not shown as a separate entry
	    if (isDir && !isPackage)
	    	return null;
	    
	    String name = getObjectName(file); 
	    String typename = "";
	    String extension = "";
	    boolean hasChildren = false;

		if (!isDir) {
	    	try {
				// The type is read from the file content at the last known version, since the file
				// is gone from disk.
				byte[] fileContent = versionControlProvider.getFileContentAtVersion(file, childVersionInfo.getVersion());
				typename =  getObjectType(new String(fileContent));
			} catch (GTRepositoryException e) {
				System.err.println("Couldn't find type for deleted file " + childVersionInfo.getPath() + " it's possibly been moved");
				
				// Continue and show the deleted object with an empty typename.
			}
		    
		    extension = getObjectExtension(file);
		    
		    // For "a/x.xml", this checks whether "a/x" is cached. If it is, the deleted object
		    // also had child content and is shown as a container.
		    int extensionIndex = cacheKey.lastIndexOf(".xml");
		    if (extensionIndex >= 0) {
		    	String typeDirCacheKey = cacheKey.substring(0, extensionIndex);
		    	hasChildren = cache.get(typeDirCacheKey) != null;
		    }
		}
	    
	    boolean isContainer = isDir || hasChildren;

	    return new RepositoryEntry(name, typename, extension, isPackage,
	    		isContainer, true, childVersionInfo.isCheckedOut(), !isDir,
	    				true, false, true, childVersionInfo.hasModifiedChildren(), 
	    				childVersionInfo.getVersion(), "");
	}
	
	/* Extends FSRep behavior to also cache the version control information
	 * for siblings of the obj at path (including the obj at path).
	 * @see com.norlabex.repository.filesystem.AbstractFileSystemRepository#getInfo(java.lang.String)
	 */
	@Override
	public RepositoryEntry getInfo(String path) throws GTRepositoryException {
		CachedVersionInfo versionInfo = null;
		String canonicalPath = null;
		String packageCacheKey = null;
		String typeCacheKey = null;
		String successfulCacheKey = null;
		
		try {
			// Entries that still exist are answered normally. Only a failure falls through to the
			// deleted-file lookup.
			return super.getInfo(path);
		} catch (GTRepositoryException e) {
			// No versioncontrol information.  If we're showing deleted files, look for the deleted version info.
			if (versionControlProvider.showDeletedFiles()) {
				// Cache keys are absolute, so the relative path gets the workspace prefix added.
				canonicalPath = VersionControlUtil.getCanonicalPath(workspace) + path;
				packageCacheKey = getCacheKey(canonicalPath);
				typeCacheKey = packageCacheKey + ".xml";
				// The type file "<path>.xml" is tried first, and the bare path only if that is not
				// cached.
				successfulCacheKey = typeCacheKey;

				// This also caches the package version info
				cacheSiblingVersionInfo(new SimpleFile(packageCacheKey));
				versionInfo = (CachedVersionInfo) cache.get(typeCacheKey);
				
				if (versionInfo == null) {
					// Fall back to the entry without the type file extension
					versionInfo = (CachedVersionInfo) cache.get(packageCacheKey);
					successfulCacheKey = packageCacheKey;
				}
			}
			
			// Without cached deleted info, the original exception is passed on to the caller.
			if (versionInfo == null) 
				throw e;
			else
				return createDeletedRepositoryEntry(versionInfo, successfulCacheKey);
		}
	}
}
