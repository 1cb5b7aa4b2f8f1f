/*
 * Stands in for a version control system when files are not versioned: queries give fixed answers
 * (not versioned, checked out, modified, version "new"), operations that need a server throw
 * GTRepositoryException with "Not supported", and the remaining hooks do nothing. Moves, copies
 * and deletes act directly on the files through IFile, in unversionedMove, unversionedCopy and
 * FileSystemRepository.fileSystemDelete. Version info for a directory is built by listing its
 * children and giving each one its canonical path with every flag false.
 */
package com.norlabex.repository.filesystem;

import com.norlabex.common.repository.IVersion;
import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.repository.RepositoryEncoding;
import com.norlabex.common.repository.VersionControlNotificationListener;
import com.norlabex.common.session.gtx.IVersionControlChange;
import com.norlabex.repository.BinaryRepositoryObject;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.TextRepositoryObject;
import com.norlabex.repository.VersionControlPromptListener;
import com.norlabex.repository.VersionHistoryImpl;
import com.norlabex.repository.VersionImpl;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The Class NullVersionControlProvider.
 */
public class NullVersionControlProvider implements IVersionControlProvider
{

	/**
	 * One shared history with a single placeholder root version, returned for every file by
	 * getVersionHistory.
	 */
	public static final IVersionHistory EMPTY_VERSION_HISTORY;

	static
	{
		// Built once when the class loads, so the Date records class-load time.
		IVersion root = new VersionImpl("author", "root", new Date(), "message", new String[]{"labels"});
		EMPTY_VERSION_HISTORY = new VersionHistoryImpl(root, "root", new String[]{"labels"});
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norlabex.repository.filesystem.IVersionControlProvider#getModules()
	 */
	public List getModules() throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	public void getModule(String moduleName, IFile workingCopyPath) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	public void getModule(String name, String label, IFile workingCopyPath) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	/**
	 * Together with isCheckedOut and isModified returning true, every file looks like local,
	 * editable, unsaved work.
	 */
	public boolean isVersioned(IFile path) throws GTRepositoryException
	{
		return false;
	}

	public boolean isCheckedOut(IFile path) throws GTRepositoryException
	{
		return true;
	}

	public boolean isModified(IFile path) throws GTRepositoryException
	{
		// always return true as the file has not been checked in
		return true;
	}

	public boolean isAdded(IFile path) throws GTRepositoryException
	{
		// always return false
		return false;
	}

	/**
	 * Answers true for any directory, matching isModified, so a check for changes always finds
	 * some.
	 */
	public boolean hasModifiedChildren(IFile path) throws GTRepositoryException
	{
		return true;
	}

	/**
	 * The same "new" label goes into the entries built by getChildVersionInfo.
	 */
	public String getVersion(IFile path) throws GTRepositoryException
	{
		return "new";
	}

	public IVersionHistory getVersionHistory(IFile file) throws GTRepositoryException
	{
		// The same object is returned whatever file is asked about.
		return EMPTY_VERSION_HISTORY;
	}

	public void checkout(IFile path, boolean recursive) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	public void unlockLocalLocks(IFile path, boolean recursive) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	public void revert(IFile path) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#update(com.norlabex
	 * .repository.filesystem.IFile)
	 */
	public void update(IFile path) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	public boolean checkin(IFile file, String comment, boolean recursive) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	public void unlockAllLocks(IFile path, boolean recursive) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#getSiblingVersionControlInfo
	 * (com.norlabex.repository.filesystem.IFile)
	 */
	public CachedVersionInfo[] getSiblingVersionControlInfo(IFile fileObject) throws GTRepositoryException
	{
		// Siblings are the parent's children, so the result includes fileObject itself when it
		// exists on disk.
		IFile parentFile = fileObject.getParentFile();
		return getChildVersionInfo(parentFile);
	}

	public CachedVersionInfo[] getChildVersionInfo(IFile parentFile) throws GTRepositoryException
	{
		// One entry per listed child, in listing order; an empty directory gives an empty array.
		IFile[] allFilesInDir = parentFile.listFiles();

		// simulate the version control info for all the local files, as none
		// is available from a version control system
		CachedVersionInfo[] versionInfo = new CachedVersionInfo[allFilesInDir.length];

		for (int i = 0; i < allFilesInDir.length; i++)
		{
			// Canonical paths resolve symbolic links; a path that cannot be resolved becomes a
			// GTRepositoryException and ends the whole call.
			String path = VersionControlUtil.getCanonicalPath(allFilesInDir[i]);

			// All six boolean flags are false and the version is "new" for every child.
			versionInfo[i] = new CachedVersionInfo(path, false, false, false, false, false, false, "new");
		}

		return versionInfo;
	}

	public boolean canCheckout(IFile path)
	{
		// False even though isCheckedOut reports true; checkout itself throws.
		return false;
	}

	/**
	 * Nothing to prepare when there is no version control system.
	 */
	public void initialiseWorkspace(IFile workspacePath) throws GTRepositoryException
	{
	}

	/**
	 * Both move variants go through the same plain rename.
	 */
	public void move(IFile srcFile, IFile dstFile) throws GTRepositoryException
	{
		unversionedMove(srcFile, dstFile);
	}

	public void moveBinaryDirectory(IFile srcFile, IFile dstFile) throws GTRepositoryException
	{
		unversionedMove(srcFile, dstFile);
	}

	/**
	 * Unversioned move.
	 * 
	 * @param srcFile
	 *            the src file
	 * @param dstFile
	 *            the dst file
	 * 
	 * @throws GTRepositoryException
	 *             the GT repository exception
	 */
	public static void unversionedMove(IFile srcFile, IFile dstFile) throws GTRepositoryException
	{
		// don't do anything if the srcFile doesn't exist
		if (srcFile.exists())
		{
			// A failed rename is reported with both names, while a missing source passes silently.
			if (!srcFile.renameTo(dstFile))
			{
				throw new GTRepositoryException("Error renaming file from " + srcFile.getName() + " to "
						+ dstFile.getName());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#copy(com.norlabex
	 * .repository.filesystem.IFile, com.norlabex.repository.filesystem.IFile,
	 * com.norlabex.repository.IRepositoryObject)
	 */
	public void copy(IFile srcFile, IFile dstFile, IRepositoryObject object) throws GTRepositoryException
	{
		unversionedCopy(srcFile, dstFile, object);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#copyBinaryDirectory
	 * (com.norlabex.repository.filesystem.IFile,
	 * com.norlabex.repository.filesystem.IFile,
	 * com.norlabex.repository.IRepositoryObject)
	 */
	public void copyBinaryDirectory(IFile srcDir, IFile dstDir, IRepositoryObject object) throws GTRepositoryException
	{
		unversionedCopy(srcDir, dstDir, object);
	}

	/**
	 * Unversioned copy.
	 * 
	 * @param srcFile
	 *            the src file
	 * @param dstFile
	 *            the dst file
	 * @param object
	 *            the object
	 * 
	 * @throws GTRepositoryException
	 *             the GT repository exception
	 */
	public static void unversionedCopy(IFile srcFile, IFile dstFile, IRepositoryObject object)
			throws GTRepositoryException
	{
		// don't do anything if the srcFile doesn't exist
		if (srcFile.exists())
		{
			// The bytes written come from object's value, not from reading srcFile; srcFile only
			// decides whether anything happens and whether a directory or a file is made.
			byte[] buffer = null;
			if (object instanceof TextRepositoryObject)
			{
				try
				{
					// Text is encoded with the encoding RepositoryEncoding reports, and an
					// unsupported encoding name surfaces as GTRepositoryException.
					buffer = ((String) object.getValue()).getBytes(RepositoryEncoding.getRepositoryEncodingType());
				}
				catch (UnsupportedEncodingException use)
				{
					throw new GTRepositoryException(use);
				}
			}
			else if (object instanceof BinaryRepositoryObject)
			{
				buffer = (byte[]) object.getValue();
			}
			else
			{
				// The type check comes before the directory test, so even a directory copy needs a
				// text or binary object.
				throw new GTRepositoryException("Unknown type:" + object.getClass().getName());
			}

			if (srcFile.isDirectory())
			{
				// For a directory only an empty destination directory is made; its contents are
				// not copied.
				dstFile.mkdir();
			}
			else
			{
				try
				{
					// The original IOException is not kept in the thrown exception.
					FileOutputStream fos = new FileOutputStream(dstFile.getOutputFile());
					// Closing the buffered stream in finally flushes it and closes fos, also when
					// write throws.
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					try
					{
						bos.write(buffer);
					}
					finally
					{
						bos.close();
					}
				}
				catch (IOException ioe)
				{
					throw new GTRepositoryException("Error copying file from " + srcFile.getName() + " to "
							+ dstFile.getName());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#delete(com.norlabex
	 * .repository.filesystem.IFile)
	 */
	public void delete(IFile file) throws GTRepositoryException
	{

		// Deletion is passed on unchanged, and isDeleted below never reports a file as deleted.
		FileSystemRepository.fileSystemDelete(file);
	}

	/**
	 * Checks if is deleted.
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#isDeleted(com
	 * .norlabex.repository.filesystem.IFile)
	 * 
	 * @param file
	 *            the file
	 * 
	 * @return true, if is deleted
	 * 
	 * @throws GTRepositoryException
	 *             the GT repository exception
	 */
	public boolean isDeleted(IFile file) throws GTRepositoryException
	{
		// always return false
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#checkServerConnectionAvailable
	 * ()
	 */
	public void checkServerConnectionAvailable() throws GTRepositoryException
	{
	}

	public byte[] getFileContentAtVersion(IFile file, String revision) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	public void replaceWithVersion(IFile file, String revision) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#addVersionControlAuthenticationListener
	 * (com.norlabex.repository.VersionControlPromptListener)
	 */
	public void addVersionControlAuthenticationListener(VersionControlPromptListener listener)
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#setNotificationListener
	 * (com.norlabex.common.repository.VersionControlNotificationListener)
	 */
	public void setNotificationListener(VersionControlNotificationListener listener)
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#getChangeSetForRevert
	 * (com.norlabex.repository.filesystem.IFile)
	 */
	public List getChangeSetForRevert(IFile directory) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	public List getChangeSetForCommit(IFile directory) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#getChangeSetForUpdate
	 * (com.norlabex.repository.filesystem.IFile)
	 */
	public List getChangeSetForUpdate(IFile directory) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norlabex.repository.filesystem.IVersionControlProvider#
	 * showDeletedFiles()
	 */
	public boolean showDeletedFiles()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#getLockOwner(
	 * com.norlabex.repository.filesystem.IFile)
	 */
	public String getLockOwner(IFile fileObject)
	{
		// No locks exist here, so there is no owner to report.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norlabex.repository.filesystem.IVersionControlProvider#checkin(com.norlabex
	 * .repository.filesystem.IFile[], java.lang.String, boolean)
	 */
	public boolean checkin(IFile[] files, String message, boolean recursive) throws GTRepositoryException
	{
		throw new GTRepositoryException("Not supported");
	}

	public void resolveConflicts(String absolutePath, int toolIndex)
	{
	}
	
	public void resolvedConflicts(String absolutePath)
	{
	}

	/**
	 * Returns null rather than an empty list, unlike getAssociatedFilePaths, so callers must check
	 * for null.
	 */
	public List<IVersionControlChange> getFilesWithConflicts(IFile fileObject)
			throws GTRepositoryException 
	{
		return null;
	}

	public List<String> getAssociatedFilePaths(int revisionNumber, IFile targetFileObject) throws GTRepositoryException {
		return Collections.emptyList();
	}

}
