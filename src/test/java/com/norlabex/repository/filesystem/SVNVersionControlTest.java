/*
 * Builds a fresh local Subversion repository with SVNKit for each test and imports a seed tree
 * into it as its first revision. It also creates a base folder holding users.dat and the workspace
 * folders admin and bob. login configures SVNFileSystemRepositoryFactory with that base path and
 * an SVN URL, then logs in with the user name as both password and workspace; getModule("core")
 * then brings the module into that working copy. The tests drive the admin working copy (repo)
 * against bob's to check modules, labels, locks, check-in, update conflicts, revert, history,
 * change sets, status, move, copy and delete, an unreachable server and error messages.
 */
package com.norlabex.repository.filesystem;

import com.norlabex.common.repository.IVersion;
import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.repository.VersionControlNotificationListener;
import com.norlabex.common.session.gtx.VersionControlChange;
import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.RepositoryTestSetupHelper;
import com.norlabex.repository.TextRepositoryObject;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import junit.framework.TestCase;

import org.tigris.subversion.javahl.SVNClientSynchronized;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Version control through SVNFileSystemRepositoryFactory against a file:/// repository made here:
 * trunk/core holds Page, A, B and pkg/C, trunk itself a file; labels/v1/core holds another Page. Workspaces "admin"
 * and "bob" are two working copies of trunk.
 */
public class SVNVersionControlTest extends TestCase
{
	private File dir;
	private String url;
	private IRepository repo;

	protected void setUp() throws Exception
	{
		dir = new File("build/svn-vc").getCanonicalFile();
		RepositoryTestSetupHelper.deleteDirectory(dir.getPath());
		FSRepositoryFactory.setup();
		url = SVNRepositoryFactory.createLocalRepository(new File(dir, "svn"), true, false).toString();
		File seed = new File(dir, "seed");
		// Only core gets a .properties file, while trunk/workspace.txt is a plain file, so
		// testModules expects getModules to list core alone.
		write(new File(seed, "trunk/core/.properties"), "#Module properties\n");
		for (String name : new String[] {"Page", "A", "B", "pkg/C"})
			write(new File(seed, "trunk/core/" + name + ".xml"), type(name));
		write(new File(seed, "trunk/workspace.txt"), "not a module\n");
		write(new File(seed, "labels/v1/core/Page.xml"), type("label"));
		// The import is the first commit, so every seeded item starts at revision 1, the base
		// version testStatus and testHistory expect.
		new SVNClientSynchronized().doImport(seed.getPath(), url, "seed", true);
		// Each password equals the user name, matching login(user, user).
		write(new File(dir, "base/users.dat"), "admin,admin,admin,admin\nbob,bob,Bob,Bob\n");
		new File(dir, "base/admin").mkdirs();
		new File(dir, "base/bob").mkdirs();
		// getModule brings core into the admin working copy before each test body runs.
		repo = login("admin", url);
		repo.getModule("core");
	}

	private IRepository login(String user, String svnUrl) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("repository.filesystem.base.path", new File(dir, "base").getPath());
		props.setProperty("svn.base.url", svnUrl);
		SVNFileSystemRepositoryFactory factory = new SVNFileSystemRepositoryFactory();
		factory.configure(new JavaPropertyProvider(props));
		IRepository r = factory.newInstance();
		r.disableIndexWorkspace(true);
		// The two-argument login opens the workspace named after the user, base/admin or base/bob.
		r.login(user, user);
		return r;
	}

	private IRepository bob() throws Exception
	{
		IRepository r = login("bob", url);
		r.getModule("core");
		return r;
	}

	private static String type(String name)
	{
		// The name attribute tells each version of a file apart, so one assertion can show which
		// content a working copy holds.
		return "<!DOCTYPE Flow []>\n<Flow name=\"" + name + "\"/>\n";
	}

	private static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	private static void put(IRepository r, String path, String name) throws Exception
	{
		// The object name is the last path segment, so "/core/pkg/E" is stored as E with type
		// Flow.
		r.putObject(path, new TextRepositoryObject(path.substring(path.lastIndexOf('/') + 1), "Flow", "xml", type(name)));
	}

	private static String text(IRepository r, String path) throws Exception
	{
		return (String) r.getObject(path).getValue();
	}

	/**
	 * Turns each change into "action path", such as "conflict /core/A.xml", which the tests
	 * compare as plain strings.
	 */
	private static List<String> actions(List changes)
	{
		List<String> result = new ArrayList<String>();
		for (Object change : changes)
			result.add(((VersionControlChange) change).getAction() + " " + ((VersionControlChange) change).getPath());
		return result;
	}

	/** No module named ""; a label's module is the label's content. */
	public void testModules() throws Exception
	{
		// trunk/workspace.txt is not a module, so only core is listed.
		assertEquals(Arrays.asList("core"), repo.getModules());
		assertEquals(type("Page"), text(repo, "/core/Page"));
		assertEquals(type("pkg/C"), text(repo, "/core/pkg/C"));
		IRepository r = login("bob", url);
		// Loading core at label v1 gives bob the label's content: its Page text and no A.
		r.getModule("core", "v1");
		assertEquals(type("label"), text(r, "/core/Page"));
		assertFalse(r.exists("/core/A"));
	}

	/** getLockOwner asks the server; null without a lock. */
	public void testLocks() throws Exception
	{
		assertNull(repo.getLockOwner("/core/Page"));
		repo.checkout("/core/Page", false);
		repo.refreshVersionInfo("/core/Page");
		assertTrue(repo.getInfo("/core/Page").isCheckedOut());
		// After checkout locks Page, the lock owner is the JVM's user.name, and unlock clears it
		// back to null.
		assertEquals(System.getProperty("user.name"), repo.getLockOwner("/core/Page"));
		repo.unlock("/core/Page", false);
		assertNull(repo.getLockOwner("/core/Page"));
	}

	/** Check in of new objects; the array variant updates parents of added items. */
	public void testCheckin() throws Exception
	{
		put(repo, "/core/New", "New");
		// Revisions count from the import at 1: New becomes revision 2 and the new package
		// revision 3.
		assertTrue(repo.checkin("/core/New", "new type", false));
		repo.createPackage("/core/pk");
		put(repo, "/core/pk/D", "D");
		assertTrue(repo.checkin("/core/pk", "new package", true));
		put(repo, "/core/pkg/E", "E");
		put(repo, "/core/A", "A2");
		// The array form commits E, inside the existing pkg, and the changed A together as
		// revision 4, which is why A's content at version "4" is A2.
		assertTrue(repo.checkin(new String[] {"/core/pkg/E", "/core/A"}, "two", false));
		repo.delete("/core/pkg");
		// Committing the module recursively removes the deleted pkg from the working copy folder.
		assertTrue(repo.checkin("/core", "package deleted", true));
		assertFalse(new File(dir, "base/admin/core/pkg").exists());
		repo.refreshVersionInfo("/core");
		for (String path : new String[] {"/core/New", "/core/pk/D", "/core/A"})
			assertFalse(path, repo.getInfo(path).isModified());
		assertEquals(type("A2"), repo.getObjectAtVersion("/core/A", "4").getValue());
	}

	/** Update brings a commit of the other working copy; conflicts and their resolutions. */
	public void testUpdateAndConflicts() throws Exception
	{
		// bob's working copy is taken at revision 1, before admin commits "theirs" to all four
		// files.
		IRepository r = bob();
		for (String name : new String[] {"Page", "A", "B", "pkg/C"})
			put(repo, "/core/" + name, "theirs");
		repo.checkin("/core", "theirs", true);
		for (String name : new String[] {"Page", "A", "B"})
			put(r, "/core/" + name, "mine");
		// pkg/C has no local edit in bob's copy and merges cleanly; Page, A and B were edited on
		// both sides and end up in conflict.
		r.update("/core");
		assertEquals(type("theirs"), text(r, "/core/pkg/C"));
		assertEquals(Arrays.asList("conflict /core/A.xml", "conflict /core/B.xml", "conflict /core/Page.xml"),
				sorted(actions(r.getFilesWithConflicts("/core"))));
		// Each resolution is checked by content: mine keeps the local text, theirs takes the
		// server's, and merged keeps the file with its conflict markers.
		r.resolveUsingMine("/core/Page");
		r.resolveUsingTheirs("/core/A");
		r.resolveAsMerged("/core/B");
		assertEquals(0, r.getFilesWithConflicts("/core").size());
		assertEquals(type("mine"), text(r, "/core/Page"));
		assertEquals(type("theirs"), text(r, "/core/A"));
		assertTrue(text(r, "/core/B").contains("<<<<<<<"));
	}

	private static List<String> sorted(List<String> list)
	{
		// Sorting a copied array makes the comparison independent of the order in which changes
		// are reported.
		String[] array = list.toArray(new String[0]);
		Arrays.sort(array);
		return Arrays.asList(array);
	}

	/** Revert and replace. */
	public void testRevertAndReplace() throws Exception
	{
		put(repo, "/core/Page", "local");
		// Revert discards the local edit and restores the base text of revision 1.
		repo.revert("/core/Page");
		assertEquals(type("Page"), text(repo, "/core/Page"));
		put(repo, "/core/Page", "Page2");
		repo.checkin("/core/Page", "second", false);
		// After Page2 is committed as revision 2, replacing with version "1" brings back the
		// imported text.
		repo.replace("/core/Page", "1");
		assertEquals(type("Page"), text(repo, "/core/Page"));
	}

	/** Versions linked root to current. */
	public void testHistory() throws Exception
	{
		put(repo, "/core/Page", "Page2");
		repo.checkin("/core/Page", "second", false);
		put(repo, "/core/Page", "Page3");
		repo.checkin("/core/Page", "third", false);
		// The two commits make revisions 2 and 3, so the history runs 1, 2, 3 and the current
		// version is "3".
		IVersionHistory history = repo.getVersionHistory("/core/Page");
		assertEquals("3", history.getCurrentVersion());
		IVersion version = history.getRootVersion();
		assertEquals("1", version.getRevision());
		version = version.getSuccessors()[0];
		assertEquals("second", version.getMessage());
		assertEquals("3", version.getSuccessors()[0].getRevision());
		// The successor and predecessor links point to the same version object, not to copies of
		// it.
		assertSame(version, version.getSuccessors()[0].getPredecessors()[0]);
		assertEquals(type("Page2"), repo.getObjectAtVersion("/core/Page", "2").getValue());
		// The associated path is the server path under trunk, with the file's extension.
		assertEquals(Arrays.asList("/trunk/core/Page.xml"), repo.getAssociatedFilePaths(2, "/core/Page"));
	}

	/** An item deleted on the server is to be removed by the update. */
	public void testChangeSets() throws Exception
	{
		// bob's copy is taken before the commit, so its update change set must bring that commit
		// in.
		IRepository r = bob();
		put(repo, "/core/Page", "Page2");
		put(repo, "/core/New", "New");
		assertEquals(Arrays.asList("add /core/New.xml", "modify /core/Page.xml"), sorted(actions(repo.getChangeSetForCommit("/core"))));
		// A revert would remove the unversioned New and restore the modified Page.
		assertEquals(Arrays.asList("remove /core/New.xml", "revert /core/Page.xml"), sorted(actions(repo.getChangeSetForRevert("/core"))));
		repo.delete("/core/A");
		repo.checkin("/core", "changes", true);
		List<String> update = actions(r.getChangeSetForUpdate("/core"));
		// containsAll is used because the update may report more entries than these three.
		assertTrue(update.toString(), update.containsAll(Arrays.asList("remove /core/A.xml", "update /core/Page.xml", "add /core/New.xml")));
	}

	/** Status flags, deleted files shown, refreshVersionInfo, notifications. */
	public void testStatus() throws Exception
	{
		RepositoryEntry entry = repo.getInfo("/core/Page");
		// A freshly loaded file is versioned, not locked and not modified, and its base version is
		// the import's revision 1.
		assertTrue(entry.isVersioned() && !entry.isCheckedOut() && !entry.isModified());
		assertEquals("1", entry.getBaseVersion());
		put(repo, "/core/Page", "Page2");
		put(repo, "/core/New", "New");
		repo.delete("/core/A");
		// Page's status is refreshed after the edit, before its modified flag is read.
		repo.refreshVersionInfo("/core/Page");
		assertTrue(repo.getInfo("/core/Page").isModified());
		repo.checkout("/core/Page", false);
		assertTrue(repo.getInfo("/core/Page").isCheckedOut());
		assertFalse(repo.getInfo("/core/New").isVersioned());
		assertTrue(repo.showDeletedFiles());
		// With deleted files shown, the deleted A still has info and stays in the listing, flagged
		// as deleted.
		assertTrue(repo.getInfo("/core/A").isDeleted());
		boolean listed = false;
		for (Object e : repo.getListing("/core"))
			listed |= ((RepositoryEntry) e).getName().equals("A") && ((RepositoryEntry) e).isDeleted();
		assertTrue(listed);
		final List<String> heard = new ArrayList<String>();
		// The listener collects each path the check-in processes, as file paths with their .xml
		// extension.
		repo.setNotificationListener(new VersionControlNotificationListener()
		{
			public void notifyFileProcessed(String path)
			{
				heard.add(path);
			}
		});
		repo.checkin("/core", "changes", true);
		assertTrue(heard.toString(), heard.containsAll(Arrays.asList("/core/Page.xml", "/core/New.xml", "/core/A.xml")));
	}

	/** Copy takes the working item, also of a copied source; delete of a copied item. */
	public void testMoveCopyDelete() throws Exception
	{
		repo.move("/core/Page", "/core/Page2");
		put(repo, "/core/New", "New");
		repo.move("/core/New", "/core/New2");
		put(repo, "/core/A", "A-edited");
		// A copy takes the edited working text rather than the committed one.
		repo.copy("/core/A", "/core/A2");
		assertEquals(type("A-edited"), text(repo, "/core/A2"));
		repo.copy("/core/A2", "/core/A3");
		repo.copy("/core/New2", "/core/New3");
		// Deleting copies that were never committed leaves nothing of them behind.
		repo.delete("/core/A2");
		repo.delete("/core/New3");
		repo.delete("/core/B");
		assertFalse(repo.exists("/core/A2") || repo.exists("/core/New3"));
		assertTrue(repo.checkin("/core", "moved, copied, deleted", true));
		// bob's fresh working copy must show every move, copy and delete after the single commit.
		IRepository r = bob();
		assertEquals(type("Page"), text(r, "/core/Page2"));
		assertEquals(type("New"), text(r, "/core/New2"));
		assertEquals(type("A-edited"), text(r, "/core/A3"));
		assertFalse(r.exists("/core/Page") || r.exists("/core/New") || r.exists("/core/A2") || r.exists("/core/New3") || r.exists("/core/B"));
	}

	/** A login whose SVN URL cannot be reached goes on without version control. */
	public void testUnreachableServer() throws Exception
	{
		// The URL points to a folder that holds no repository, so login goes on without version
		// control and records a failure reason.
		IRepository r = login("bob", "file:///" + dir.getPath() + "/missing");
		assertFalse(r.isVersionControlRepositoryAvailable());
		assertTrue(r.getServerConnectionFailReason().length() > 0);
		// Plain puts and reads still work on the unversioned workspace.
		put(r, "/Plain", "Plain");
		assertEquals(type("Plain"), text(r, "/Plain"));
	}

	/** Error paths: a lock held by the other working copy, an out-of-date commit, an unversioned path. */
	public void testErrors() throws Exception
	{
		IRepository r = bob();
		repo.checkout("/core/Page", false);
		try
		{
			// admin already holds the lock on Page, so bob's checkout fails with "already locked".
			r.checkout("/core/Page", false);
			fail("lock held elsewhere");
		}
		catch (GTRepositoryException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("already locked"));
		}
		put(repo, "/core/A", "theirs");
		repo.checkin("/core/A", "theirs", false);
		put(r, "/core/A", "mine");
		try
		{
			// admin committed A after bob's copy was taken, so bob's commit of A is out of date.
			r.checkin("/core/A", "mine", false);
			fail("out of date");
		}
		catch (GTRepositoryException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("modified by another user"));
		}
		put(repo, "/core/New", "New");
		try
		{
			// New was never committed, so asking for its version "1" must fail.
			repo.getObjectAtVersion("/core/New", "1");
			fail("not under version control");
		}
		catch (GTRepositoryException e)
		{
		}
	}
}
