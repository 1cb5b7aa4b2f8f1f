/*
 * Runs Subversion working-copy operations for a file-system repository through the javahl client
 * interface, treating each ".xml" file together with the same-named directory beside it (found by
 * getChildDirectory) as one unit. initialiseWorkspace must run first: it sets the workspace whose
 * path the status processors, onNotify and getSiblingVersionControlInfo strip or compare, and it
 * makes the workspace a files-depth checkout of trunk that getModule later fills. Most public
 * operations reset the shared error flag, call the client, then call checkError, because a failed
 * lock arrives only as a notification through onNotify and not as an exception. Change sets for
 * commit, revert, update and conflicts come from one status walk in generateChangeSet, with a
 * StatusProcessor choosing an action string for each entry.
 */
package com.norlabex.repository.filesystem;

import com.norlabex.common.repository.IVersion;
import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.repository.VersionControlNotificationListener;
import com.norlabex.common.session.gtx.Conflict;
import com.norlabex.common.session.gtx.IVersionControlChange;
import com.norlabex.common.session.gtx.VersionControlChange;
import com.norlabex.common.util.logging.ShipsLog;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.VersionControlPromptListener;
import com.norlabex.repository.VersionImpl;
import com.norlabex.repository.filesystem.svn.LinearVersionHistory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.ConflictResult;
import org.tigris.subversion.javahl.CopySource;
import org.tigris.subversion.javahl.Depth;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.InfoCallback;
import org.tigris.subversion.javahl.ListCallback;
import org.tigris.subversion.javahl.Lock;
import org.tigris.subversion.javahl.LogMessageCallback;
import org.tigris.subversion.javahl.NodeKind;
import org.tigris.subversion.javahl.Notify2;
import org.tigris.subversion.javahl.NotifyAction;
import org.tigris.subversion.javahl.NotifyInformation;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.RevisionRange;
import org.tigris.subversion.javahl.SVNClientInterface;
import org.tigris.subversion.javahl.SVNClientSynchronized;
import org.tigris.subversion.javahl.Status;
import org.tigris.subversion.javahl.StatusCallback;
import org.tigris.subversion.javahl.SubversionException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.internal.util.SVNDate;

/**
 * Registered with the client as its Notify2 listener in the constructor, so onNotify receives
 * every notification from svnClient.
 */
public class SVNVersionControl implements IVersionControlProvider, Notify2
{
	/**
	 * Compared with ClientException.getAprError() to tell a path outside any working copy apart
	 * from other client failures; several methods then return an unversioned status instead of
	 * throwing.
	 */
	protected static final int SVN_ERR_NOT_WORKING_DIRECTORY = 155007;
	protected static final int SVN_ERR_NON_EXISTENT_PATH = 170000;
	
	/**
	 * Strategy used by generateChangeSet: each status in the walk is passed in turn, and the
	 * implementation may append zero or more changes to the shared changeSet list.
	 */
	protected interface StatusProcessor
	{
		void processStatus(Status status, List<IVersionControlChange> changeSet);
	}
	
	
	/**
	 * Maps working-copy state to the action a commit would perform for each ".xml", ".properties"
	 * or dot-less entry.
	 */
	protected class CommitStatusProcessor implements StatusProcessor
	{
		public void processStatus(Status status, List<IVersionControlChange> changeSet)
		{
			String path = status.getPath();
			if (!isXMLFileOrDirectory(path))
				return;
			// strip leading path
			path = path.substring(workspace.getAbsolutePath().length());
			
			if (status.isManaged() || status.isIgnored())
			{
				// The order of the checks matters: an added or copied entry is reported as
				// "modify" before its deleted or modified flags are looked at, and an entry that
				// only holds a lock yields "unlock". A clean, unlocked entry adds nothing.
				if (status.isAdded() || status.isCopied())
					changeSet.add(new VersionControlChange(path, "modify"));
				else if (status.isDeleted())
					changeSet.add(new VersionControlChange(path, "remove"));
				else if (status.isModified())
				{
					changeSet.add(new VersionControlChange(path, "modify"));
				}
				else if (status.getLockCreationDate() != null)
					changeSet.add(new VersionControlChange(path, "unlock"));
			}
			else
			{
				// Unversioned entries: a ".xml" or ".properties" name becomes "add"; anything else
				// that passed the filter has no dot in its name and is taken as a directory, so
				// "add all".
				if (isFile(path))
					changeSet.add(new VersionControlChange(path, "add"));
				else
					changeSet.add(new VersionControlChange(path, "add all"));
			}
		}
	}
	
	/**
	 * Maps working-copy state to what a revert would do: unversioned entries are removed, added or
	 * copied ones removed, deleted ones restored, modified ones reverted and locked ones unlocked.
	 */
	protected class RevertStatusProcessor implements StatusProcessor
	{
		public void processStatus(Status status, List<IVersionControlChange> changeSet)
		{
			String path = status.getPath();
			
			if (!isXMLFileOrDirectory(path))
				return;

			// strip leading path
			path = path.substring(workspace.getAbsolutePath().length());

			if (!status.isManaged() && !status.isIgnored())
			{
				if (isFile(path))
					changeSet.add(new VersionControlChange(path, "remove"));
				else
					changeSet.add(new VersionControlChange(path, "remove all"));
			}
			else
			{
				if (status.isAdded() || status.isCopied())
					changeSet.add(new VersionControlChange(path, "remove"));
				else if (status.isDeleted())
					changeSet.add(new VersionControlChange(path, "restore"));
				else if (status.isModified())
					changeSet.add(new VersionControlChange(path, "revert"));
				else if (status.getLockCreationDate() != null)
					changeSet.add(new VersionControlChange(path, "unlock"));
			}
		}
	}
	
	/**
	 * Constant answer: this provider always asks for deleted entries to be shown.
	 */
	public boolean showDeletedFiles()
	{
		return true;
	}
	
	/**
	 * Used with a server-side status walk, so the repository revision and repository text status
	 * are filled in. The branches are tried in order and the first match wins.
	 */
	protected class UpdateStatusProcessor implements StatusProcessor
	{
		public void processStatus(Status status, List<IVersionControlChange> changeSet)
		{
			String path = status.getPath();
			if (!isXMLFileOrDirectory(path))
				return;
			// strip leading path
			path = path.substring(workspace.getAbsolutePath().length());
			
			// A local edit while the server reports a last commit revision (anything but -1) is
			// flagged "conflict" even if the server copy is unchanged.
			if(status.isModified() && status.getReposLastCmtRevisionNumber() != -1)
			{
				changeSet.add(new VersionControlChange(path, "conflict"));
			}
			else if(status.getRevisionNumber() == -1 && status.getUrl() != null)
			{
				changeSet.add(new VersionControlChange(path, "add"));
			}
			else if(status.getRepositoryTextStatus() == Status.Kind.deleted)
			{
				changeSet.add(new VersionControlChange(path, "remove"));
			}
			else if(status.getReposLastCmtRevisionNumber() > status.getRevisionNumber())
			{
				changeSet.add(new VersionControlChange(path, "update"));
			}
		}	
	}
	
	/**
	 * Collects only entries whose text is in conflict; all other states are ignored.
	 */
	protected class ConflictStatusProcessor implements StatusProcessor
	{
		public void processStatus(Status status, List<IVersionControlChange> changeSet)
		{
			String path = status.getPath();
			if (!isXMLFileOrDirectory(path))
				return;
			// strip leading path
			path = path.substring(workspace.getAbsolutePath().length());

			if(status.getTextStatus() == Status.Kind.conflicted)
			{
				// The Conflict keeps the working-file name that Subversion reported for the
				// conflict and the workspace path, so the conflict can be located later.
				changeSet.add(new Conflict(path, status.getConflictWorking(), workspace.getAbsolutePath()));
			}

		}
	}
	
	private final SVNClientInterface svnClient;
	
	/**
	 * Base repository URL; trunk and labels locations are built from it by appending a directory
	 * name with "/".
	 */
	private final String svnBaseURL;
	private final String trunkURL;
	private final String labelsURL;
	
	/**
	 * Set by onNotify when a lock fails and cleared by resetErrorStatus; checkError turns it into
	 * an exception. Shared across calls, so each operation must reset it before it starts.
	 */
	private boolean errorOccurred;
	
	/**
	 * Message of the last failed lock notification; also passed by delete as the log message to
	 * remove.
	 */
	private String errorMessage;
	
	public static final String DEFAULT_TRUNK_DIR = "trunk";
	
	public static final String DEFAULT_LABELS_DIR = "labels";
	
	public static final String DEFAULT_BRANCHES_DIR = "branches";
	
	private static final String SVN_URL_SEPERATOR = "/";
	
	/**
	 * Set only by initialiseWorkspace; methods that strip or compare the workspace path depend on
	 * it being set first.
	 */
	private IFile workspace;

	/**
	 * Created once and installed as the client's prompt, so a listener added later through
	 * addVersionControlAuthenticationListener is consulted by that same prompt.
	 */
	private final CallbackPrompt callbackPrompt;

	/**
	 * Optional; when null, onNotify forwards nothing except failed-lock handling.
	 */
	private VersionControlNotificationListener notificationListener;
	
	public SVNVersionControl(String url)
	{
		// Uses "trunk" and "labels" under the base URL.
		this(url, DEFAULT_TRUNK_DIR, DEFAULT_LABELS_DIR);
	}
	
	public SVNVersionControl(String url, String trunkDir, String labelsDir)
	{
		// Creates a new synchronized javahl client for this provider.
		this(url, trunkDir, labelsDir, new SVNClientSynchronized());
	}
	
	public SVNVersionControl(String url, String trunkDir, String labelsDir, SVNClientInterface svnClient)
	{
		this.svnBaseURL = url;
		// With base URL B and the defaults this gives "B/trunk" and "B/labels"; no slash is
		// trimmed, so a base ending in "/" yields a doubled separator.
		this.trunkURL = svnBaseURL + SVN_URL_SEPERATOR + trunkDir;
		this.labelsURL = svnBaseURL + SVN_URL_SEPERATOR + labelsDir;
		this.svnClient = svnClient;
		// Registration happens before any client call so lock failures are always reported to
		// onNotify.
		this.svnClient.notification2(this);
		this.errorOccurred = false;
		callbackPrompt = new CallbackPrompt();
		this.svnClient.setPrompt(callbackPrompt);
	}
	
	/**
	 * Returns the names of the directories directly under trunk at HEAD, in the order the server
	 * lists them.
	 */
	public List<String> getModules() throws GTRepositoryException
	{
		resetErrorStatus();
		checkClientCreated();
		final List<String> modules = new ArrayList<String>();

		try {
			// Lists one level under trunk at HEAD. Each direct child folder is taken as a module name;
			// trunk's own files and the entry for trunk itself (empty path) are skipped.
			svnClient.list(trunkURL, Revision.HEAD, Revision.HEAD, Depth.immediates, DirEntry.Fields.all, false, new ListCallback() {
				public void doEntry(DirEntry dirEntry, Lock lock) {
					if (dirEntry.getPath().length() > 0 && dirEntry.getNodeKind() == NodeKind.dir)
						modules.add(dirEntry.getPath());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a runtime one from the callback, is rethrown as a
			// GTRepositoryException carrying the original message.
			throw new GTRepositoryException("Error occured when trying to list modules in svn: " + e.getMessage());
		}

		checkError();
		return modules;
	}
	
	/**
	 * svnClient is final and set in every constructor, so this throws only if a null client was
	 * passed in.
	 */
	private void checkClientCreated() throws GTRepositoryException
	{
		if(svnClient == null)
			throw new GTRepositoryException("Instance of svn version control provider has not been created");
	}

	/**
	 * Fetches module name from trunk at HEAD into a new directory under the given workspace.
	 */
	public void getModule(String name, IFile workspace) throws GTRepositoryException
	{
		resetErrorStatus();
		String moduleURL = trunkURL + SVN_URL_SEPERATOR + name;
		getModuleAtURL(name, workspace, moduleURL);
		
		checkError();
	}

	/**
	 * Refuses to overwrite an existing local directory of the same name, then creates it and
	 * updates it to HEAD, or checks it out from moduleURL when that is not the trunk module.
	 */
	private void getModuleAtURL(String name, IFile workspace, String moduleURL) throws GTRepositoryException
	{
		checkClientCreated();
		// The target directory is workspace/name; the method stops before touching the server if
		// it already exists.
		File moduleFile = new File(workspace.getAbsolutePath() + File.separator + name);
		if(moduleFile.exists())
		{
			String newLine = System.getProperty("line.separator");
			throw new GTRepositoryException("Cannot get module as module of the same name already exists." + newLine + newLine +
				"To fix this problem rename local module " + moduleFile.getName() + " and re-import the " + newLine +
				"Version controlled module."
				);
		}
		
		// The directory is created first so the trunk case can update it in place.
		moduleFile.mkdir();
		try
		{
			// For the trunk module the new directory is updated at infinite, sticky depth rather
			// than checked out, which relies on its parent being a working copy of trunk, as
			// initialiseWorkspace makes the workspace. A labelled module has a different URL and
			// is checked out on its own.
			if(moduleURL.equals(trunkURL + SVN_URL_SEPERATOR + name))
				svnClient.update(fileToSvnPath(moduleFile), Revision.HEAD, Depth.infinity, true, true, true);
			else
				svnClient.checkout(moduleURL, fileToSvnPath(moduleFile), Revision.HEAD, Revision.HEAD, Depth.infinity, true, true);
		}
		catch(Exception e)
		{
			throw new GTRepositoryException("Error occured when trying to get latest version of module " + name + " from URL " + moduleURL + ": " + e.getMessage());
		}
	}
	
	/**
	 * Converts an IFile through its backing java.io.File.
	 */
	private static String fileToSvnPath(IFile file) throws GTRepositoryException
	{
		return fileToSvnPath(file.getFile());
	}
	
	/**
	 * Produces the canonical path with forward slashes; for example "C:\ws\mod\a.xml" becomes
	 * "C:/ws/mod/a.xml". getParent and the client rely on this separator.
	 */
	private static String fileToSvnPath(File file) throws GTRepositoryException
	{
		String filePath;
		try
		{
			filePath = file.getCanonicalPath();
		}
		catch (IOException e)
		{
			throw new GTRepositoryException("Failed to get path for " + file.getName() + ": " + e.getMessage());
		}
		
		//win32 path to URL rules
		return filePath.replace('\\', '/');
	}

	public void getModule(String name, String label, IFile workspace) throws GTRepositoryException
	{
		resetErrorStatus();
		// A labelled module lives at labels/label/name, for example "B/labels/R1/mod" for label
		// "R1" and module "mod".
		String moduleURL = labelsURL + SVN_URL_SEPERATOR + label + SVN_URL_SEPERATOR + name;
		getModuleAtURL(name, workspace, moduleURL);
		checkError();
	}

	/**
	 * Walks the file (and its child directory) locally, with all entries, and keeps only
	 * text-conflicted ones.
	 */
	public List<IVersionControlChange> getFilesWithConflicts(IFile file) throws GTRepositoryException {
		return generateChangeSet(file, new ConflictStatusProcessor(), false, true);
	}

	/**
	 * True when the working copy manages the file; a path outside any working copy counts as
	 * unversioned rather than failing.
	 */
	public boolean isVersioned(IFile file) throws GTRepositoryException
	{
		resetErrorStatus();
		Status status = getFileStatus(file);
		checkError();
		return status.isManaged();
	}
	
	public boolean isCheckedOut(IFile file) throws GTRepositoryException
	{
		resetErrorStatus();
		Status status = getFileStatus(file);
		
		checkError();
		// A local lock token (a lock creation date) is what counts as checked out here; a lock
		// held only in the repository is not seen because the status is local.
		return status.getLockCreationDate() != null;
	}
	
	public boolean isAdded(IFile file) throws GTRepositoryException
	{
		resetErrorStatus();
		Status status = getFileStatus(file);
		
		checkError();
		return status.isAdded();
	}
	
	private boolean isUnmanaged(IFile file) throws GTRepositoryException
	{
		resetErrorStatus();
		Status status = getFileStatus(file);
		
		checkError();
		// Ignored files are not counted as unmanaged, so they are never deleted by revert.
		return !status.isManaged() && !status.isIgnored();
	}
	
	/**
	 * Returns the first status reported for the path, or a built unversioned status when the path
	 * is not inside a working copy; any other client error becomes a GTRepositoryException.
	 */
	private Status getFileStatus(IFile file) throws GTRepositoryException {
		try
		{
			return getStatus(fileToSvnPath(file), false);
		}
		catch (ClientException e)
		{
			if(e.getAprError() == SVN_ERR_NOT_WORKING_DIRECTORY)
			{
				return NotVersionedStatusBuilder.create(file.getFile().getAbsolutePath());
			}

			e.printStackTrace();
			throw new GTRepositoryException("Error checking if file is versioned: " + e.getMessage());
		}
	}
	
	public boolean isModified(IFile file) throws GTRepositoryException {
		resetErrorStatus();
		Status status = getFileStatus(file);
		
		checkError();
		
		// A newly added file also counts as modified.
		return status.isModified() || status.isAdded();
	}
	
	
	/**
	 * Checks the directory that holds this file's children, not the file itself.
	 */
	public boolean hasModifiedChildren(IFile file) throws GTRepositoryException
	{
		resetErrorStatus();
		String fileName = file.getAbsolutePath();
		
		// Cuts off the ".xml" extension to find the sibling child directory. Returns false when that
		// directory does not exist.
		if(fileName.endsWith(".xml"))
			fileName = fileName.substring(0, fileName.lastIndexOf(".xml"));
		
		// For "/ws/mod/Ship.xml" this checks "/ws/mod/Ship".
		IFile fileToCheck = new SimpleFile(fileName);
		
		if(!fileToCheck.exists())
			return false;
		
		// Only the directory's immediate entries are examined, not deeper levels.
		List<Status> childStatus = getChildStatuses(fileToCheck);
		
		String[] modifiedChildren = getFilesWithModifiedState(childStatus, true);
		
		checkError();
		
		return modifiedChildren.length > 0;
	}
	
	/**
	 * Returns the last changed revision as text, for example "17", or null when the status has
	 * none.
	 */
	public String getVersion(IFile file) throws GTRepositoryException {
		resetErrorStatus();
		Status status = getFileStatus(file);
		
		Revision.Number revNumber = status.getLastChangedRevision();
		if(revNumber != null)
			return revNumber.toString();
		checkError();
		
		return null;
	}
	
	public IVersionHistory getVersionHistory(IFile file) throws GTRepositoryException
	{
		resetErrorStatus();

		// don't want to know about our unmanaged or newly added files
		if (!isVersioned(file) || isAdded(file))
			return NullVersionControlProvider.EMPTY_VERSION_HISTORY;

		try {
			RevisionRange[] revisionRange = { new RevisionRange(Revision.START, Revision.HEAD) };
			// Only log message, date and author are requested; changed paths are not.
			String[] revisionProperties = { SVNRevisionProperty.LOG, SVNRevisionProperty.DATE, SVNRevisionProperty.AUTHOR };

			final LinearVersionHistory history = new LinearVersionHistory();

			// The file's last changed revision is read before the log is fetched, so the matching
			// log entry can be marked current.
			final Revision.Number currentVersion = getStatus(fileToSvnPath(file), false).getLastChangedRevision();

			// Full log from the first revision to HEAD, pegged at HEAD, with no entry limit (0).
			// Example: last changed revision 17 and log entries 3, 9 and 17 mark entry 17 as
			// current.
			svnClient.logMessages(fileToSvnPath(file), Revision.HEAD, revisionRange, false, false, false, revisionProperties,
					0, new LogMessageCallback() {
						public void singleMessage(ChangePath[] changedPaths, long revision, Map revprops, boolean hasChildren) {
							IVersion versionFromLog = createVersionFromLogMessage(revision, revprops);

							history.addVersion(versionFromLog);

							if (versionFromLog.getRevision().equals(currentVersion.toString()))
								history.setCurrentVersion(versionFromLog);
						}
					});
			checkError();
			return history;
		} catch (ClientException e) {
			e.printStackTrace();
			throw new GTRepositoryException("Error occurred when retrieving version history for \"" + file.getPathRelativeToBase()
					+ "\": " + e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private Status getStatus(String svnPath, boolean onServer) throws ClientException {
		final List<Status> statuses = new ArrayList<Status>();
		svnClient.status(svnPath, Depth.immediates, onServer, true, false, false, null, new StatusCallback() {
			public void doStatus(Status status) {
				statuses.add(status);
			}
		});
		if (statuses.size() > 0)
			return statuses.get(0);
		else
			return null;
	}
	

	@SuppressWarnings("unchecked")
	private static IVersion createVersionFromLogMessage(long revision, Map revprops) {
		String[] labels = new String[0];
		String author = (String) revprops.get(SVNRevisionProperty.AUTHOR);
		String message = (String) revprops.get(SVNRevisionProperty.LOG);
		Date date = null;
		try {
			date = SVNDate.parseDateString((String) revprops.get(SVNRevisionProperty.DATE));
		} catch (SVNException e) {
			ShipsLog.out.asWarning(e);
		}
		return new VersionImpl(author, String.valueOf(revision), date, message, labels);
	}

	/**
	 * Locks, with an empty comment and without stealing, every versioned, uncopied, unlocked file
	 * covered by file and, if recursive, its child directory.
	 */
	public void checkout(IFile file, boolean recursive) throws GTRepositoryException {
		resetErrorStatus();
		try {
			List<Status> fileStatus = getAffectedFileStatus(file, recursive);
			String[] filesToLock  = getFilesWithLockState(fileStatus, false);
			
			// Nothing to lock returns early, skipping checkError, so no error can be raised.
			if(filesToLock.length == 0 )
				return;

			svnClient.lock(filesToLock, "", false);
			
			// A failed lock shows up only through onNotify. The files that did get locked are
			// unlocked again so the operation is all or nothing, then checkError reports the
			// failure.
			if(errorOccurred == true)
			{
				// This client is not registered with onNotify, so notifications from the undo
				// cannot overwrite errorOccurred or errorMessage.
				SVNClientInterface nonNotifingClient = new SVNClientSynchronized();
				try {
					List<Status> statuses = getStatusesForFiles(filesToLock, false);
					String[] filesLocked = getFilesWithLockState(statuses, true);
					if(filesLocked.length > 0 ) 
						nonNotifingClient.unlock(filesLocked, false);
				} finally {
					nonNotifingClient.dispose();
				}
			}
		} catch (ClientException e) {
			throw new GTRepositoryException("Failed to lock " + file.getName() + ": it may already be locked by another user.\n" + e.getMessage());
		}
		checkError();
	}

	/**
	 * Each path is queried on its own; a path whose query fails is logged and skipped, so the
	 * result can be shorter than files and can hold null entries.
	 */
	private List<Status> getStatusesForFiles(String[] files, boolean onServer)
	{
		List<Status> statuses = new ArrayList<Status>();
		for(String file : files)
		{
			try {
				statuses.add(getStatus(file, onServer));
			} catch (ClientException e) {
				e.printStackTrace();
			}
		}
		return statuses;
	}

	/**
	 * Releases only locks this working copy knows about, without forcing.
	 */
	public void unlockLocalLocks(IFile file, boolean recursive) throws GTRepositoryException {
		resetErrorStatus();
		try {
			List<Status> fileStatus = getAffectedFileStatus(file, recursive);
			String[] filesToUnlock = getFilesWithLockState(fileStatus, true);
		
			if (filesToUnlock.length == 0)
				return;
			
			svnClient.unlock(filesToUnlock, false);
		} catch (ClientException e) {
			throw new GTRepositoryException("Failed to unlock " + file.getName() + ": " + e.getMessage());
		}
		checkError();
	}
	
	public void unlockAllLocks(IFile file, boolean recursive) throws GTRepositoryException {
		resetErrorStatus();
		try {
			// Status is fetched from the server so locks held by others are found, and unlock with
			// force breaks them.
			List<Status> fileStatus = getAffectedFileStatus(file, recursive, true);
			String[] filesToUnlock = getFilesWithLockState(fileStatus, true);
		
			if (filesToUnlock.length == 0)
				return;
			
			svnClient.unlock(filesToUnlock, true);
		} catch (ClientException e) {
			throw new GTRepositoryException("Failed to unlock " + file.getName() + ": " + e.getMessage());
		}
		checkError();
	}
	
	/**
	 * Reverts the file and its child directory separately: an unversioned one is deleted outright,
	 * and a versioned one is reverted recursively and then cleared of unversioned leftovers, which
	 * revert keeps.
	 */
	public void revert(IFile file) throws GTRepositoryException 
	{
		resetErrorStatus();
		try
		{
			if (file.exists())
			{
				if(isUnmanaged(file))
					delete(file);
				else
				{
					svnClient.revert(fileToSvnPath(file), Depth.infinity, null);
					deleteUnmanagedChildren(file);
				}
			}
			
			// The child directory is handled even when the file itself no longer exists on disk.
			File children = getChildDirectory(file.getFile());
			if(children != null)
			{
				SimpleFile childrenFile = new SimpleFile(children);
				if(isUnmanaged(childrenFile))
					delete(childrenFile);
				else
				{
					svnClient.revert(fileToSvnPath(children), Depth.infinity, null);
					deleteUnmanagedChildren(childrenFile);
				}
			}
		}
		catch (ClientException e)
		{
			// The message says unlock although the failure came from revert.
			throw new GTRepositoryException("Failed to unlock " + file.getName() + ": " + e.getMessage());
		}

		checkError();
	}
	
	/**
	 * Deletes every unversioned, non-ignored entry found by a recursive status under childrenFile,
	 * skipping entries already gone from disk.
	 */
	private void deleteUnmanagedChildren(IFile childrenFile) throws GTRepositoryException {
		List<String> unmanaged = getUnmanagedResources(childrenFile);
		Iterator<String> unmanagedIter = unmanaged.iterator();
		while(unmanagedIter.hasNext())
		{
			String unmanagedPath = unmanagedIter.next();
			File unmanagedFile = new File(unmanagedPath);
			if(unmanagedFile.exists())
				delete(new SimpleFile(unmanagedFile));
		}
	}

	/**
	 * Updates the file and its child directory to HEAD, each in its own client call, keeping the
	 * working copy's recorded depth.
	 */
	public void update(IFile file) throws GTRepositoryException 
	{
		resetErrorStatus();
		try
		{
			if (file.exists())
			{
				recursiveUpdateToHead(new String[]{fileToSvnPath(file)}, false);
			}
			File children = getChildDirectory(file.getFile());
			if(children != null)
			{
				recursiveUpdateToHead(new String[]{fileToSvnPath(children)}, false);
			}
		}
		catch (ClientException e)
		{
			throw new GTRepositoryException("Failed to update " + file.getName() + ": " + e.getMessage());
		}
		checkError();
	}

	private void recursiveUpdateToHead(String[] svnPaths, boolean ignoreExternals) throws ClientException
	{
		recursiveUpdateToRevision(svnPaths, Revision.HEAD, ignoreExternals);
	}
	
	private void recursiveUpdateToRevision(String[] svnPaths, Revision revision, boolean ignoreExternals) throws ClientException
	{
		// Depth.unknown lets each path keep the depth already recorded in the working copy.
		updateToRevision(svnPaths, revision, Depth.unknown, ignoreExternals);
	}
	
	private void nonRecursiveUpdateToRevision(String[] svnPaths, Revision revision, boolean ignoreExternals) throws ClientException
	{
		// Depth.files updates the directory itself and its file entries only, not subdirectories.
		updateToRevision(svnPaths, revision, Depth.files, ignoreExternals);
	}

	private void updateToRevision(String[] svnPaths, Revision revision, int depth, boolean ignoreExternals) throws ClientException
	{
		// Depth is not made sticky and unversioned obstructions are not allowed.
		svnClient.update(svnPaths, revision, depth, false, ignoreExternals, false);
	}
	
	/**
	 * Directories are never returned, matching canCheckout; unversioned and copied entries are
	 * skipped because they cannot be locked. A lock counts if either a local lock creation date or
	 * a repository lock is present.
	 */
	private static String[] getFilesWithLockState(List<Status> fileStatuses, boolean locked)
	{
		ArrayList<String> matchingFiles = new ArrayList<String>();
		for (Status status : fileStatuses)
		{
			if (!status.isManaged() || status.isCopied())
				continue;
			
			boolean isLocked = (status.getLockCreationDate() != null || status.getReposLock() != null);

			if (status.getNodeKind() != NodeKind.dir && isLocked == locked)
				matchingFiles.add(status.getPath());
		}
		return matchingFiles.toArray(new String[matchingFiles.size()]);
	}
	
	/**
	 * A directory counts as modified only when scheduled for add or delete, so its property-only
	 * edits are not selected; a file also counts when its content is modified.
	 */
	private static String[] getFilesWithModifiedState(List<Status> fileStatuses, boolean modified)
	{
		ArrayList<String> matchingFiles = new ArrayList<String>();
		for (Status status : fileStatuses)
		{
			boolean isModified = false;
			if (status.getNodeKind() == NodeKind.dir)
			{
				isModified = (status.isDeleted() || status.isAdded());
			}
			else
			{
				isModified = status.isModified() || status.isDeleted() || status.isAdded();
			}
			if(isModified == modified)
			{
				matchingFiles.add(status.getPath());
			}
		}
		return matchingFiles.toArray(new String[matchingFiles.size()]);
	}
	
	/**
	 * Returns the deleted and the added entries, because both kinds need their parent
	 * directory updated after a commit.
	 */
	private static String[] getFilesWithDeletedOrAddedState(List<Status> fileStatuses)
	{
		ArrayList<String> matchingFiles = new ArrayList<String>();
		for (Status status : fileStatuses)
		{
			if(status.isDeleted() || status.isAdded())
			{
				matchingFiles.add(status.getPath());
			}
		}
		return matchingFiles.toArray(new String[matchingFiles.size()]);
	}
	
	/**
	 * Schedules every unversioned entry for add at infinite depth as a side effect and returns
	 * their paths, which checkin then commits.
	 */
	private String[] addNewFiles(List<Status> fileStatuses) throws ClientException
	{
		ArrayList<String> matchingFiles = new ArrayList<String>();
		for(Status status : fileStatuses)
			if(!status.isManaged())
			{
				matchingFiles.add(status.getPath());
				svnClient.add(status.getPath(), Depth.infinity, false, false, false);
			}
		
		return matchingFiles.toArray(new String[matchingFiles.size()]);
	}

	private List<Status> getAffectedFileStatus(IFile object, boolean recursive) throws GTRepositoryException
	{
		return getAffectedFileStatus(object, recursive, false);
	}
	
	/**
	 * Collects statuses for the file and, when recursive, its child directory. Example: "a.xml"
	 * with an existing "a" gives both paths; a missing "a.xml" with "a" gives only "a"; if neither
	 * exists the list is empty.
	 */
	private List<Status> getAffectedFileStatus(IFile object, boolean recursive, boolean onServer) throws GTRepositoryException
	{
		String[] filesToCheck = new String[0];
		File childDir = getChildDirectory(object.getFile());
		if(recursive && childDir != null)
		{
			if(object.exists())
			{
				filesToCheck = new String[2];
				filesToCheck[0] = fileToSvnPath(object);
				filesToCheck[1] = fileToSvnPath(childDir);
			}
			else
			{				
				filesToCheck = new String[1];
				filesToCheck[0]= fileToSvnPath(childDir);
			}
		}
		else if(object.exists())  
		{
			filesToCheck = new String[1];
			filesToCheck[0] = fileToSvnPath(object);
		}
		List<Status> allStatus = new ArrayList<Status>();
		try
		{	
			for (int i = 0; i < filesToCheck.length; i++)
			{
				ShipsLog.out.asDebug("Getting file status from svn client["+ filesToCheck[i]+"]");
				// Each path is walked recursively with all entries, optionally against the server.
				allStatus.addAll(svnStatus(filesToCheck[i], true, onServer, true));
			}
			return allStatus;
		} catch (ClientException e) {
			throw new GTRepositoryException("failed to fetch the status for files related to " + object.getName() + ": " + e.getMessage());
		}
	}
	
	/**
	 * Maps "x.xml" to directory "x" and returns it only if it exists on disk, otherwise null.
	 * Only the extension is cut, so "a.xml.b/c.xml" maps to "a.xml.b/c".
	 */
	private static File getChildDirectory(File parent)
	{
		String parentPath = parent.getAbsolutePath();
		if(parentPath.endsWith(".xml"))
		{
			String childDirPath = parentPath.substring(0, parentPath.lastIndexOf(".xml"));
			File childDir = new File(childDirPath);
			if(childDir.exists())
				return childDir;
		}
		return null;
	}
	
	
	/* (non-Javadoc)
	 * @see org.tigris.subversion.javahl.Notify2#onNotify(org.tigris.subversion.javahl.NotifyInformation)
	 */
	public void onNotify(NotifyInformation info)
	{
		// Only a failed lock is recorded as an error; every other notification is forwarded to the
		// listener as a workspace-relative path.
		if(info.getAction() == NotifyAction.failed_lock)
		{
			errorOccurred = true;
			errorMessage = info.getErrMsg();
		} else if (notificationListener != null) {
			String path = info.getPath();
			if (path == null)
				return;
			// Example: workspace "/ws" and notified path "/ws/mod/a.xml" send "/mod/a.xml"; a path
			// no longer than the workspace path is not forwarded.
			if (path.length() > workspace.getPath().length()) {
				path = path.substring(workspace.getPath().length());
				notificationListener.notifyFileProcessed(path);
			}
		}
	}

	private void resetErrorStatus()
	{
		errorOccurred = false;
		errorMessage = null;
	}

	/**
	 * Throws the recorded failed-lock message; nothing happens when no lock failed since the last
	 * reset.
	 */
	private void checkError() throws GTRepositoryException
	{
		if(errorOccurred)
		{
			throw new GTRepositoryException(errorMessage,  null);
		}
	}

	/**
	 * Commits new and modified entries under the file and, when recursive, its child directory.
	 * Returns true when the new revision is above the file's HEAD revision read beforehand; for
	 * example 41 before and 42 after gives true.
	 */
	public boolean checkin(IFile file, String message, boolean recursive) throws GTRepositoryException
	{
		resetErrorStatus();
		String[] modifiedFiles = new String[0];
		try
		{
			ShipsLog.out.asDebug("Getting affected file status ["+file+"]");
			List<Status> fileStatus = getAffectedFileStatus(file, recursive);
			// Unversioned entries are added before the modified list is built, from statuses taken
			// earlier, so they are committed through addedFiles.
			String[] addedFiles = addNewFiles(fileStatus);
			modifiedFiles = getFilesWithModifiedState(fileStatus, true);
			String[] filesToCommit = new String[addedFiles.length + modifiedFiles.length];
			System.arraycopy(addedFiles, 0, filesToCommit, 0 , addedFiles.length);
			System.arraycopy(modifiedFiles, 0, filesToCommit, addedFiles.length, modifiedFiles.length);

			ShipsLog.out.asDebug("Getting info["+file.getAbsolutePath()+"]");
			// Read as the array variant does, so a file or package not yet in the repository
			// counts as 0.
			long revisionBefore = getLatestVersionFromFiles(new IFile[]{file});
			ShipsLog.out.asDebug("Commiting files ["+filesToCommit.length+"]");
			// Commit releases locks held on the committed paths (noUnlock is false).
			long revisionAfter = svnCommit(filesToCommit, message);
			ShipsLog.out.asDebug("New revision ["+revisionAfter+"]");
			checkError();

			// Parents of added and deleted entries are brought to the new revision, using the
			// statuses from before the commit.
			hackToUpdateDirectoriesForEdit(fileStatus, addedFiles, revisionAfter);
			
			return revisionAfter > revisionBefore;

		} catch (ClientException e) {
			// On a failed commit the server is asked about each modified file; a stolen lock or a
			// newer commit produces a specific message, thrown before the generic one.
			checkStatuses(modifiedFiles);
			throw new GTRepositoryException("Failed to checkin " + file.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Same sequence as the single-file checkin, with new and modified paths gathered across all
	 * files before one commit.
	 */
	public boolean checkin(IFile[] files, String message, boolean recursive) throws GTRepositoryException 
	{
		resetErrorStatus();
		List modifiedFiles = new LinkedList();
		try
		{
			List addedFiles = new LinkedList();
			List<Status> allStatus = new ArrayList<Status>();
			for (int ii = 0; ii < files.length; ii++) 
			{
				ShipsLog.out.asDebug("Getting affected file status ["+files[ii].getAbsolutePath()+"]");
				List<Status> fileStatus = getAffectedFileStatus(files[ii], recursive);
				allStatus.addAll(fileStatus);
				String[] newFiles = addNewFiles(fileStatus);
				for (int jj = 0; jj < newFiles.length; jj++)
					addedFiles.add(newFiles[jj]);
				
				String[] modFiles = getFilesWithModifiedState(fileStatus, true);
				for (int jj = 0; jj < modFiles.length; jj++)
					modifiedFiles.add(modFiles[jj]);
			}
			String[] filesToCommit = new String[addedFiles.size() +  modifiedFiles.size()];
			
			System.arraycopy(addedFiles.toArray(new String[0]), 0, filesToCommit, 0 , addedFiles.size());
			System.arraycopy(modifiedFiles.toArray(new String[0]), 0, filesToCommit, addedFiles.size(), modifiedFiles.size());
			
			// The before revision is the highest HEAD revision among all the given files.
			long revisionBefore = getLatestVersionFromFiles(files);
			ShipsLog.out.asDebug("Commiting files ["+filesToCommit.length+"]");
			long revisionAfter = svnCommit(filesToCommit, message);
			ShipsLog.out.asDebug("New revision ["+revisionAfter+"]");
			checkError();
			
			// As in the single variant: parents of added and deleted entries go to the new revision.
			hackToUpdateDirectoriesForEdit(allStatus, (String[]) addedFiles.toArray(new String[0]), revisionAfter);
			
			return revisionAfter > revisionBefore;

		} catch (ClientException e) 
		{
			checkStatuses((String[])modifiedFiles.toArray(new String[0]));
			StringBuilder fileList = new StringBuilder("Failed to checkin ");
			// Example message: "Failed to checkin a.xml, b.xml: " followed by the client message.
			for (int ii = 0; ii < files.length; ii++)
			{
				fileList.append(files[ii].getName());
				if (ii < files.length - 1)
					fileList.append(", ");
			}
			fileList.append(": ").append(e.getMessage());
			throw new GTRepositoryException(fileList.toString());
		}
	}

	private long svnCommit(String[] filesToCommit, String message) throws ClientException
	{
		// Commits at infinite depth without keeping locks, changelists or extra revision
		// properties.
		return svnClient.commit(filesToCommit, message, Depth.infinity, false, false, null, null);
	}

	/**
	 * Returns the highest HEAD revision of the given paths; a path whose info callback never runs
	 * counts as 0, and an empty array returns Long.MIN_VALUE.
	 */
	private long getLatestVersionFromFiles(IFile[] files) throws ClientException, GTRepositoryException 
	{
		long revisionBefore = Long.MIN_VALUE;
		for (int ii = 0; ii < files.length; ii++) 
		{
			final long[] revisionNumber = new long[1];
			try
			{
				svnClient.info2(fileToSvnPath(files[ii]), Revision.HEAD, Revision.HEAD, Depth.empty, null, new InfoCallback()
				{ 
					public void singleInfo(Info2 info)
					{ 
						revisionNumber[0] = info.getRev(); 
					} 
				});
			}
			catch(ClientException ce)
			{
				// An info failure is tolerated only when every status under the path is scheduled
				// for add, meaning the repository does not know it yet; otherwise the original
				// error is rethrown.
				List<Status> fileStatus = getAffectedFileStatus(files[ii], false);
				for(Status status : fileStatus)
					if(!status.isAdded())
						throw ce;
			}

			revisionBefore = Math.max(revisionBefore, revisionNumber[0]);
		}
		return revisionBefore;
	}

	private void hackToUpdateDirectoriesForEdit(List<Status> fileStatus, String[] addedFiles, long revisionAfter) throws ClientException
	{
		// bring the parent directories of deleted and added files up to the committed revision
		Set<String> directories = new HashSet<String>();
		String[] filesWithDeletedOrAddedState = getFilesWithDeletedOrAddedState(fileStatus);
		for (String filepath : filesWithDeletedOrAddedState)
			directories.add(getParent(filepath));
		for (String addedFile : addedFiles)
			directories.add(getParent(addedFile));
		
		String[] directoryNames = directories.toArray(new String[directories.size()]);
		// Files depth and ignored externals keep this update limited to the directories and their
		// file entries.
		nonRecursiveUpdateToRevision(directoryNames, Revision.getInstance(revisionAfter), true);
	}

	/**
	 * Expects at least one '/' in the path, which fileToSvnPath guarantees for the paths it
	 * builds.
	 */
	private static String getParent(String filepath)
	{
		return filepath.substring(0, filepath.lastIndexOf('/'));
	}

	/**
	 * Collects one message line per problem across all files and throws once, only if any line was
	 * written.
	 */
	private void checkStatuses(String[] modifiedFiles) throws GTRepositoryException
	{
		StringBuilder errorMessage = new StringBuilder();
		List<Status> statuses = getStatusesForFiles(modifiedFiles, true);
		for(Status status : statuses)
		{	
			if(status != null)
			{
				// Any repository lock reported for the file is described as stolen.
				Lock reposLock = status.getReposLock();
				if(reposLock != null)
				{
					errorMessage.append("Your lock on the file ").append(status.getPath()).append(" has been stolen")
						.append(" by ").append(reposLock.getOwner()).append(". You cannot commit this file\n");
				}

				long reposRevision = status.getReposLastCmtRevisionNumber();
				long localRevision = status.getLastChangedRevisionNumber();

				// Example: local last changed revision 20 and repository last commit 23 give the
				// "modified by another user" line; -1 means the server reported nothing.
				if(reposRevision != -1 && reposRevision != localRevision)
				{
					errorMessage.append("The file ").append(status.getPath()).append(" has been modified by ")
						.append("another user and committed. You cannot commit this file\n");
				}
			}
		}
		if (errorMessage.length() != 0)
			throw new GTRepositoryException(errorMessage.toString());
	}
	
	/**
	 * Statuses of the file's siblings: at the workspace root each filtered module is queried on
	 * its own, elsewhere the parent directory's immediate entries are listed.
	 */
	public CachedVersionInfo[] getSiblingVersionControlInfo(IFile file) throws GTRepositoryException
	{
		IFile parentFile = file.getParentFile();
		List<Status> statuses = null;
		if(parentFile.getAbsolutePath().equals(workspace.getAbsolutePath()))
			statuses = getModuleStatuses();
		else
		{
			statuses = getChildStatuses(parentFile);
		}
		
		CachedVersionInfo[] versionInfo = new CachedVersionInfo[statuses.size()];

		int i = 0;
		for(Status status : statuses)
		{
			versionInfo[i++] = getVersionInfoFromStatus(status);
		}
		
		return versionInfo;
	}
	
	public CachedVersionInfo[] getChildVersionInfo(IFile parentFile) throws GTRepositoryException
	{
		List<Status> statuses = getChildStatuses(parentFile);
		CachedVersionInfo[] versionInfo = new CachedVersionInfo[statuses.size()];

		int i = 0;
		for(Status status : statuses)
		{
			versionInfo[i++] = getVersionInfoFromStatus(status);
		}
		
		return versionInfo;
	}
	
	/**
	 * Lists immediate entries of parentFile. Outside a working copy each child on disk gets a
	 * built unversioned status; if listing fails, the client error message is thrown.
	 */
	private List<Status> getChildStatuses(IFile parentFile) throws GTRepositoryException
	{
		List<Status> statuses = new ArrayList<Status>();
		try
		{
			statuses = svnStatus(fileToSvnPath(parentFile), false, false, true);
		}
		catch(ClientException e)
		{
			if(e.getAprError() == SVN_ERR_NOT_WORKING_DIRECTORY)
			{
				try
				{
					IFile[] childFiles = parentFile.listFiles();
					for(IFile file : childFiles)
					{
						statuses.add(NotVersionedStatusBuilder.create(file.getFile().getAbsolutePath()));
					}
				}
				catch(Exception ex)
				{
					throw new GTRepositoryException(e.getMessage());
				}
			}
			else
				throw new GTRepositoryException("Failed to get status of " + parentFile.getAbsolutePath() + ": " + e.getMessage());
		}
		return statuses;
	}

	private List<Status> getModuleStatuses() throws GTRepositoryException
	{
		List<Status> statuses = new ArrayList<Status>();
		IFile[] modules = workspace.listFiles();
		for (int i = 0; i < modules.length; i++)
		{
			// Only workspace entries accepted by the repository's filters are treated as modules.
			if (FileSystemRepository.passesFilters(null, workspace.getAbsolutePath(), modules[i].getName()))
			{
				String modulePath = fileToSvnPath(modules[i]);
				try
				{
					statuses.add(getStatus(modulePath, false));		
				}
				catch(ClientException e)
				{
					// A module directory outside the working copy is reported as unversioned
					// instead of failing the whole listing.
					if(e.getAprError() == SVN_ERR_NOT_WORKING_DIRECTORY)
						statuses.add(NotVersionedStatusBuilder.create(modulePath));
					else
						throw new GTRepositoryException("Failed to get status of " + modulePath + ": " + e.getMessage());
				}
			}
		}
		return statuses;
	}
	
	/**
	 * Unversioned entries keep pessimistic defaults: checked out, modified and "new".
	 * hasModifiedChildren is reported as true in every case.
	 */
	private static CachedVersionInfo getVersionInfoFromStatus(Status status) 
	{
		boolean isVersioned = status.isManaged();
		boolean isCheckedOut = true;
		boolean isModified = true;
		boolean hasModifiedChildren = true;
		boolean isAdded = false;
		boolean isDeleted = false;
		String version = "new";

		if(isVersioned)
		{
			isCheckedOut = status.getLockCreationDate() != null;
			isAdded = status.isAdded();
			isModified = status.isModified() | isAdded;
			isDeleted = status.isDeleted();
			// An added entry takes its working revision if set, otherwise it stays "new"; other
			// versioned entries take their last changed revision.
			if (isAdded)
			{
				if(status.getRevision() != null)
					version = status.getRevision().toString();
			}
			else if(status.getLastChangedRevision() != null)
				version = status.getLastChangedRevision().toString();
		}
		
		File file = new File(status.getPath());
		
		return new CachedVersionInfo(file.getAbsolutePath(), isVersioned, isModified, isCheckedOut, isAdded, isDeleted, hasModifiedChildren,  version);
	}

	/**
	 * Stores the workspace first, then checks out trunk at files depth only when the directory is
	 * not yet a working copy; modules are pulled in later by getModule.
	 */
	public void initialiseWorkspace(IFile workspace) throws GTRepositoryException
	{
		this.workspace = workspace;
		try
		{
			if(!isValidCheckout())
				svnClient.checkout(trunkURL, fileToSvnPath(workspace), Revision.HEAD, Revision.HEAD, Depth.files, false, false);
		}
		catch(ClientException e)
		{
			throw new GTRepositoryException("Error occurred when initializating workspace for Subversion: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Succeeds when info for trunk at HEAD can be read; the collected info is not used, only
	 * whether the call throws.
	 */
	public void checkServerConnectionAvailable() throws GTRepositoryException
	{
		try
		{
			final List<Info2> infos = new ArrayList<Info2>();
			svnClient.info2(trunkURL, Revision.HEAD, Revision.HEAD, Depth.empty, null, new InfoCallback()
			{
				public void singleInfo(Info2 info)
				{
					infos.add(info);
				}
			});
		}
		catch(ClientException e)
		{
			throw new GTRepositoryException(e.getMessage());
		}
	}
	
	/**
	 * A non-recursive status that throws the not-working-directory error means no checkout yet;
	 * any other failure is logged and rethrown.
	 */
	private boolean isValidCheckout() throws GTRepositoryException
	{
		try
		{
			svnStatus(fileToSvnPath(workspace), false, false, false);
			return true;
		}
		catch (ClientException e)
		{
			if (e.getAprError() == SVN_ERR_NOT_WORKING_DIRECTORY)
				return false;

			ShipsLog.out.asError(e);
			throw new GTRepositoryException("Error occurred while attempting to determine whether the workspace has version information", e);
		}
	}

	/**
	 * Directories cannot be locked, matching getFilesWithLockState.
	 */
	public boolean canCheckout(IFile file) {
		return !file.isDirectory();
	}

	public void move(IFile srcFile, IFile dstFile) throws GTRepositoryException
	{
		Status fileStatus = getFileStatus(srcFile);
		// Unversioned sources are moved on disk only; versioned ones go through a Subversion move
		// so history follows.
		if(fileStatus == null || !fileStatus.isManaged())
			NullVersionControlProvider.unversionedMove(srcFile, dstFile);
		else
			move(srcFile, dstFile, true); 
	}
	
	private void move(IFile srcFile, IFile dstFile, boolean force) throws GTRepositoryException
	{
		try
		{
			// Forced, moved as a child when the destination is an existing directory, and without
			// creating missing parents.
			svnClient.move(new String[] {fileToSvnPath(srcFile)}, fileToSvnPath(dstFile), "", force, true, false, null);
		}
		catch(ClientException ce)
		{
			throw new GTRepositoryException("Error occurred when renaming " + srcFile.getName() + " to "
					+ dstFile.getName() + ":\n" + ce.getMessage(), ce);
		}
	}

	public void moveBinaryDirectory(IFile srcDir, IFile dstDir) throws GTRepositoryException
	{
		if(!getFileStatus(srcDir).isManaged())
			NullVersionControlProvider.unversionedMove(srcDir, dstDir);
		else
			move(srcDir, dstDir, true);
	}

	public void copy(IFile srcFile, IFile dstFile, IRepositoryObject object) throws GTRepositoryException
	{
		Status fileStatus = getFileStatus(srcFile);
		Status destParentStatus = getFileStatus(dstFile.getParentFile());
		
		// A Subversion copy needs both a versioned source and a versioned destination parent;
		// otherwise the copy is made on disk only.
		if(fileStatus == null || !fileStatus.isManaged() || !destParentStatus.isManaged())
			NullVersionControlProvider.unversionedCopy(srcFile, dstFile, object);
		else
			copy(srcFile, dstFile);
	}
	
	private void copy(IFile srcFile, IFile dstFile) throws GTRepositoryException
	{
		try
		{
			// Copies from the WORKING revision so uncommitted edits are carried along; parents are
			// created and the target may become a child of an existing directory.
			CopySource[] copySource = new CopySource[]{new CopySource(fileToSvnPath(srcFile), Revision.WORKING, Revision.WORKING)};
			svnClient.copy(copySource, fileToSvnPath(dstFile), "", true, true, null);
		}
		catch(ClientException ce)
		{
			throw new GTRepositoryException("Error occurred when copying " + srcFile.getName() + " to "
					+ dstFile.getName() + ":\n" + ce.getMessage(), ce);
		}
	}

	public void copyBinaryDirectory(IFile srcDir, IFile dstDir, IRepositoryObject object) throws GTRepositoryException
	{
		if(!getFileStatus(srcDir).isManaged())
			NullVersionControlProvider.unversionedCopy(srcDir, dstDir, object);
		else
			copy(srcDir, dstDir);
	}
	
	public void delete(IFile file) throws GTRepositoryException
	{
		// Unversioned files are removed from disk without involving Subversion.
		if (isUnmanaged(file))
		{
			FileSystemRepository.fileSystemDelete(file);
		}
		else
		{
			try
			{
				String[] files = new String[] {fileToSvnPath(file)};
				Status status = getFileStatus(file);
				// Undoes local changes at files depth before scheduling removal. The log message
				// passed is the errorMessage field. An added or copied item is no longer versioned
				// after the revert, so it is deleted on disk.
				svnClient.revert(files[0], Depth.files, null);
				if (status.isAdded() || status.isCopied())
					FileSystemRepository.fileSystemDelete(file);
				else
					svnClient.remove(files, errorMessage, false, false, null);
			}
			catch(ClientException ce)
			{
				throw new GTRepositoryException("Error occurred when deleting " + file.getName() + ":\n" + ce.getMessage(),
						ce);
			}
		}
	}
	
	public boolean isDeleted(IFile file) throws GTRepositoryException
	{
		return getFileStatus(file).isDeleted();
	}
	
	/**
	 * Reads the file's content at a numeric revision, pegged at HEAD.
	 */
	public byte[] getFileContentAtVersion(IFile file, String version) throws GTRepositoryException
	{
		String svnPath = fileToSvnPath(file);
		Revision revision = getSVNRevision(version);
		try
		{
			return svnClient.fileContent(svnPath, revision, Revision.HEAD);
		}
		catch (ClientException e)
		{
			throw new GTRepositoryException("Error occured when trying to retrieve " + file.getName() + " at version "
					+ version + ":\n" + e.getMessage());
		}
	}
	
	/**
	 * Reads the whole log of the path with changed paths included and keeps the paths, as the log
	 * reports them, of the one entry whose revision equals revisionNumber; no match gives an empty
	 * list.
	 */
	public List<String> getAssociatedFilePaths(int revisionNumber, IFile file) throws GTRepositoryException
	{
		final List<String> associatedPaths = new ArrayList<String>();
		try
		{
			svnClient.logMessages(fileToSvnPath(file), Revision.HEAD, new RevisionRange[]{new RevisionRange(Revision.START, Revision.HEAD)},
					false, true, false, null, 0, new LogMessageCallback()
					{
						public void singleMessage(ChangePath[] changePaths, long revision, Map revprops, boolean hasChildren)
						{
							if (revision == revisionNumber)
							{
								for (ChangePath changePath : changePaths)
									associatedPaths.add(changePath.getPath());
							}
						}
					}
				);

			return associatedPaths;
		}
		catch(ClientException ce)
		{
			throw new GTRepositoryException("Error occurred when retrieving changed paths for revision for \"" + revisionNumber +
					"\": " + ce.getMessage());
		}	
	}
	
	/**
	 * Accepts only an int, for example "12" becomes revision 12; "abc" or a value beyond int range
	 * raises the "must be a number" error.
	 */
	private static Revision getSVNRevision(String version) throws GTRepositoryException
	{
		int versionNumber;
		try
		{
			versionNumber = Integer.parseInt(version);
		}
		catch(NumberFormatException nfe)
		{
			throw new GTRepositoryException("The version identifier supplied must be a number!");
		}
		
		return new Revision.Number(versionNumber);
	}
	
	/**
	 * Updates the file, and its child directory when one exists, to the given revision while
	 * keeping recorded depths; externals are ignored only in the two-path case.
	 */
	public void replaceWithVersion(IFile file, String version) throws GTRepositoryException
	{
		String svnPath = fileToSvnPath(file);
		Revision revision = getSVNRevision(version);
		
		try
		{
			File children = getChildDirectory(file.getFile());
			if(children == null)
				recursiveUpdateToRevision(new String[]{svnPath}, revision, false);
			else
			{
				String[] paths = new String[]{svnPath, fileToSvnPath(children)};
				recursiveUpdateToRevision(paths, revision, true);
			}
		}
		catch(ClientException ce)
		{
			throw new GTRepositoryException("Error occured when trying to update " + file.getName() + " to version " + version
					+ ":\n" + ce.getMessage());
		}
	}

	/**
	 * Replaces the listener consulted by the prompt installed on the client.
	 */
	public void addVersionControlAuthenticationListener(VersionControlPromptListener listener)
	{
		callbackPrompt.setListener(listener);
	}

	public void setNotificationListener(VersionControlNotificationListener listener)
	{
		notificationListener = listener;
	}

	public List<IVersionControlChange> getChangeSetForRevert(IFile file) throws GTRepositoryException
	{
		return generateChangeSet(file, new RevertStatusProcessor(), false, true);
	}

	/**
	 * If the status walk fails, the exception is rethrown only when some ancestor is not under
	 * version control; otherwise null is returned.
	 */
	public List<IVersionControlChange> getChangeSetForCommit(IFile file) throws GTRepositoryException 
	{
		List<IVersionControlChange> changes = null;
		try {
			changes = generateChangeSet(file, new CommitStatusProcessor(), false, true);
		} catch (GTRepositoryException gtre) {
			boolean parentsUnderVC = areParentsUnderVC(file);
			if (!parentsUnderVC)
				throw new GTRepositoryException();
		}
		return changes;
	}

	/**
	 * Walks up through each ancestor until one has no parent; returns false at the first
	 * unversioned ancestor or on any client error, true otherwise.
	 */
	public boolean areParentsUnderVC(IFile file) {
		boolean morePredecessors = true;
		try {
			while (morePredecessors) {
				IFile nextContainer = file.getParentFile();
				if (nextContainer != null) {
					Status containerStatus = getStatus(nextContainer.getPath(), false);
					if (!containerStatus.isManaged())
						return false;
					file = nextContainer;
				} else {
					morePredecessors = false;
				}
			}
		} catch (ClientException e) {
			return false;
		}
		return true;
	}
	public List<IVersionControlChange> getChangeSetForUpdate(IFile file) throws GTRepositoryException
	{
		return generateChangeSet(file, new UpdateStatusProcessor(), true, true);
	}

	/**
	 * For a file, processes its own status and then walks its existing child directory; for a
	 * directory, walks the directory itself. checkOnServer adds repository state and getAll
	 * includes unchanged entries, which processors need to see unlocked-only or clean entries.
	 */
	protected List<IVersionControlChange> generateChangeSet(IFile file, StatusProcessor processor,
			boolean checkOnServer, boolean getAll) throws GTRepositoryException
	{
		try
		{
			List<IVersionControlChange> changeSet = new ArrayList<IVersionControlChange>();
			IFile recursiveCheckFile = null;

			if (file.isFile())
			{
				Status fileStatus = getStatus(file.getPath(), checkOnServer);
				processor.processStatus(fileStatus, changeSet);
				File potentialChildDirectory = getChildDirectory(file.getFile());
				if (potentialChildDirectory != null && potentialChildDirectory.exists())
					recursiveCheckFile = new SimpleFile(potentialChildDirectory);
			}
			else
				recursiveCheckFile = file;
			
			if(recursiveCheckFile != null)
			{
				List<Status> statusList = svnStatus(recursiveCheckFile.getPath(), true, checkOnServer, getAll);
			
				for (Status status : statusList)
					processor.processStatus(status, changeSet);
			}
			return changeSet;
		}
		catch (ClientException e)
		{
			// The client's message is not included in the thrown exception.
			throw new GTRepositoryException("Error occurred while trying to check info on local working copy for file \"" + file.getName() + "\"");
		}
	}

	@SuppressWarnings("unchecked")
	private List<Status> svnStatus(String path, boolean recursive, boolean checkOnServer, boolean getAll) throws ClientException
	{
		final List<Status> statuses = new ArrayList<Status>();
		// Recursive uses the working copy's recorded depth, non-recursive lists immediate entries;
		// ignored items are not included and externals are not skipped.
		svnClient.status(path, Depth.unknownOrImmediates(recursive), checkOnServer, getAll, false, false, null, new StatusCallback()
		{
			public void doStatus(Status status)
			{
				statuses.add(status);
			}
		});
		return statuses;
	}
	
	/**
	 * Returns the paths of every unversioned, non-ignored entry found by a recursive local status
	 * under parent.
	 */
	private List<String> getUnmanagedResources(IFile parent) throws GTRepositoryException 
	{
		 try 
		 {
			List<Status> statusList = svnStatus(parent.getPath(), true, false, true);
			ArrayList<String> unmanaged = new ArrayList<String>();
			for(Status status : statusList)
			{
				if(!status.isManaged() && !status.isIgnored())
					unmanaged.add(status.getPath());
			}
			
			return unmanaged;
		} 
		catch (ClientException e) 
		{
			throw new GTRepositoryException("Error occurred while trying to locate unmanaged resources under \"" + parent.getName() + "\"");
		}
	}
	
	/**
	 * Only ".xml" and ".properties" names count as files; everything else is treated as a
	 * directory by the processors.
	 */
	private static boolean isFile(String path)
	{
		return path.endsWith(".xml") || path.endsWith(".properties");
	}
	
	/**
	 * Accepts a name with no dot (taken as a directory) or a ".xml"/".properties" file;
	 * "/ws/mod/notes.txt" is rejected, "/ws/mod/Ships" accepted.
	 */
	private static boolean isXMLFileOrDirectory(String path)
	{
		int lastSlashIndex = path.lastIndexOf('/');
		if (lastSlashIndex == -1)
			lastSlashIndex = path.lastIndexOf('\\');
		String fileOrDirectoryName = path.substring(lastSlashIndex + 1);
		return fileOrDirectoryName.indexOf('.') == -1 || isFile(path);
	}

	public String getLockOwner(IFile file) throws GTRepositoryException
	{
		try 
		{
			// The repository lock is only reported when the server is asked; null when there is none.
			Lock lock = getStatus(fileToSvnPath(file), true).getReposLock();
			return lock == null ? null : lock.getOwner();
		}
		catch (ClientException e) 
		{
			throw new GTRepositoryException("Error occurred while trying to check info on local working copy for file \"" + file + "\"");
		}
	}

	/**
	 * Resolves the conflict at infinite depth using the caller's ConflictResult choice.
	 */
	public void resolveConflicts(String absolutePathConflictingFile, int resolutionOption) throws GTRepositoryException {
		try {
			svnClient.resolve(absolutePathConflictingFile, Depth.infinity, resolutionOption);
		} catch (SubversionException e) {
			throw new GTRepositoryException("Failed to resolve " + absolutePathConflictingFile + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Marks only this path as resolved, keeping the working file as it now stands.
	 */
	public void resolvedConflicts(String absolutePath) throws GTRepositoryException {
		try {
			svnClient.resolve(absolutePath, Depth.empty, ConflictResult.chooseMerged);
		} catch (ClientException e) {
			throw new GTRepositoryException("Failed to resolve " + absolutePath + ": " + e.getMessage(), e);
		} catch (SubversionException e) {
			throw new GTRepositoryException("Failed to resolve " + absolutePath + ": " + e.getMessage(), e);
		}
		
	}

}
