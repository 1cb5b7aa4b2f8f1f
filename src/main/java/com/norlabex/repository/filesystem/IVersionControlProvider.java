/*
 * Defines the operations a file-system repository needs from a version-control system. They cover
 * setting up a workspace and fetching modules, optionally at a given version, and reading status
 * either per file or as CachedVersionInfo arrays for siblings or children. They also cover
 * locking, check-in, revert, update and delete; moving and copying, with separate calls for binary
 * directories; reading or restoring content at a version; and listing change sets and conflicts.
 * Files are passed as IFile, except in the two conflict-resolution calls, which take a String
 * path. Failures are reported as GTRepositoryException, while canCheckout, showDeletedFiles and
 * the two listener setters declare none.
 */
package com.norlabex.repository.filesystem;

import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.repository.VersionControlNotificationListener;
import com.norlabex.common.session.gtx.IVersionControlChange;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.VersionControlPromptListener;

import java.util.List;

public interface IVersionControlProvider{
		
	public void initialiseWorkspace (IFile path) throws GTRepositoryException;

	public void checkServerConnectionAvailable() throws GTRepositoryException;

	public List<String> getModules() throws GTRepositoryException;

	public void getModule(String moduleName, IFile file) throws GTRepositoryException;

	public void getModule(String moduleName, String version, IFile file) throws GTRepositoryException;

	public boolean isVersioned (IFile file) throws GTRepositoryException;

	/**
	 * The sibling and child queries return the status of several files in one call as
	 * CachedVersionInfo snapshots, instead of one call per flag and file.
	 */
	public CachedVersionInfo [] getSiblingVersionControlInfo (IFile file) throws GTRepositoryException;

	public CachedVersionInfo [] getChildVersionInfo(IFile file) throws GTRepositoryException;
	
	public boolean isCheckedOut (IFile file) throws GTRepositoryException;
	
	public boolean isModified (IFile file) throws GTRepositoryException;
	
	public boolean isAdded(IFile file) throws GTRepositoryException;
	
	public boolean hasModifiedChildren (IFile file) throws GTRepositoryException;
	
	public String getVersion (IFile file) throws GTRepositoryException;
	
	public IVersionHistory getVersionHistory (IFile file) throws GTRepositoryException;
	
    public void checkout (IFile path, boolean recursive) throws GTRepositoryException;
    
    public void unlockLocalLocks (IFile path, boolean recursive) throws GTRepositoryException;
    
    public void unlockAllLocks (IFile path, boolean recursive) throws GTRepositoryException;
    
    public void revert(IFile file) throws GTRepositoryException;
    
    public void update(IFile file) throws GTRepositoryException;
    
    /**
     * Single-file and multi-file check-in share the message and keepLock arguments, and both
     * report a boolean result.
     */
    public boolean checkin(IFile file, String message, boolean keepLock) throws GTRepositoryException;
    
    public boolean checkin(IFile[] files, String message, boolean keepLock) throws GTRepositoryException;
    
    public boolean canCheckout(IFile file);
    
    public void move(IFile source, IFile target) throws GTRepositoryException;
    
    public void moveBinaryDirectory(IFile source, IFile target) throws GTRepositoryException;
    
    public void copy(IFile source, IFile target, IRepositoryObject objectCopy) throws GTRepositoryException;
    
    public void copyBinaryDirectory(IFile source, IFile target, IRepositoryObject objectCopy) throws GTRepositoryException;

    public void delete(IFile file) throws GTRepositoryException;
        
    public boolean isDeleted(IFile file) throws GTRepositoryException;
    
    public byte[] getFileContentAtVersion(IFile file, String version) throws GTRepositoryException;
    
    public void replaceWithVersion(IFile file, String version) throws GTRepositoryException;
    
    /**
     * The authentication listener has the same VersionControlPromptListener type that
     * CallbackPrompt forwards JavaHL prompts to.
     */
    public void addVersionControlAuthenticationListener(VersionControlPromptListener callback);
    
    public void setNotificationListener(VersionControlNotificationListener listener) ;
    
    public List<IVersionControlChange> getChangeSetForRevert(IFile file) throws GTRepositoryException;  
    
    public List<IVersionControlChange> getChangeSetForCommit(IFile file) throws GTRepositoryException;
    
    public List<IVersionControlChange> getChangeSetForUpdate(IFile file) throws GTRepositoryException;
    
    public boolean showDeletedFiles();
    
    public String getLockOwner(IFile file) throws GTRepositoryException;
    
    /**
     * resolveConflicts takes an int resolution choice and resolvedConflicts takes none; both name
     * the file by a String path rather than an IFile.
     */
    public void resolveConflicts(String path, int resolution) throws GTRepositoryException;

    public void resolvedConflicts(String path) throws GTRepositoryException;

    public List<IVersionControlChange> getFilesWithConflicts(IFile path) throws GTRepositoryException;

	/**
	 * Retrieve a list of additional files that should be operated on given an action, e.g. associated
	 * temporary files pending commit etc
	 * @param action
	 * @param file
	 * @return List of paths (Node, Directory and Binary files) that should be considered as 
	 * associated
	 * @throws GTRepositoryException
	 */
	public List<String> getAssociatedFilePaths(int action, IFile file) throws GTRepositoryException;

}
