/*
 * Runs the file-system repository end to end on real files. Each test gets a fresh temp folder
 * seeded with a users.dat of two comma-separated users, builds repositories through a factory
 * configured with that folder as base path, and logs them in. Every repository made through
 * newRepository is recorded, so tearDown can log each out before the folder is deleted. The tests
 * check login rules, admin-only user administration, packages, objects, properties, delete, move
 * and copy, encoding repair and logging, reading both the API results and the files written under
 * the folder.
 */
package com.norlabex.repository.filesystem;

import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.AccessViolationException;
import com.norlabex.repository.BinaryProperty;
import com.norlabex.repository.BinaryRepositoryObject;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.InvalidNameException;
import com.norlabex.repository.ModuleRepositoryObject;
import com.norlabex.repository.NotLoggedInException;
import com.norlabex.repository.PackageRepositoryObject;
import com.norlabex.repository.PathInvalidException;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.RepositoryTestSetupHelper;
import com.norlabex.repository.TextProperty;
import com.norlabex.repository.TextRepositoryObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * The file-system repository as a caller joins it: FileSystemRepositoryFactory configured on a
 * temp folder holding a real users.dat, then login and the IRepository calls on real files.
 */
public class FileSystemRepositoryTest extends TestCase {

	/**
	 * The DOCTYPE names Flow as the root, and the tests expect objects stored from this text to
	 * report the type Flow even though they are put with an empty type name.
	 */
	private static final String PAGE = "<!DOCTYPE Flow SYSTEM \"Flow.dtd\">\n<Flow name=\"Page\"/>\n";

	private File base;
	/**
	 * Holds every repository created in a test, so that tearDown logs each one out.
	 */
	private final List<IRepository> opened = new ArrayList<IRepository>();

	protected void setUp() throws Exception {
		base = Files.createTempDirectory("fsrepo").toFile();
		// Each line holds name, password, real name and description, as testUsers shows when carol
		// is written back as "carol,pw,Carol C,Lead"; the test user has empty real name and
		// description fields.
		Files.write(new File(base, "users.dat").toPath(), "admin,admin,Administrator,Admin\ntest,test,,\n".getBytes("UTF-8"));
	}

	protected void tearDown() throws Exception {
		// Sessions are logged out before their folder is deleted.
		for (IRepository r : opened) {
			r.logout();
		}
		RepositoryTestSetupHelper.deleteDirectory(base.getPath());
	}

	/**
	 * Builds a new factory on each call, with only the base path configured.
	 */
	private FileSystemRepositoryFactory factory() throws GTRepositoryException {
		Properties props = new Properties();
		props.setProperty("repository.filesystem.base.path", base.getPath());
		FileSystemRepositoryFactory factory = new FileSystemRepositoryFactory();
		factory.configure(new JavaPropertyProvider(props));
		return factory;
	}

	private IRepository newRepository() throws GTRepositoryException {
		IRepository r = factory().newInstance();
		opened.add(r);
		return r;
	}

	private IRepository login(String user, String password) throws GTRepositoryException {
		IRepository r = newRepository();
		// Opens the workspace "default"; the stored files of the tests appear under base/default.
		r.login(user, password, "default");
		return r;
	}

	/**
	 * Accepts entries and objects alike, since getListing yields RepositoryEntry items while a
	 * module's own listing yields objects; sorting makes the assertions independent of listing
	 * order.
	 */
	private static List<String> names(List<?> objects) {
		List<String> names = new ArrayList<String>();
		for (Object o : objects) {
			names.add(o instanceof RepositoryEntry ? ((RepositoryEntry) o).getName() : ((IRepositoryObject) o).getName());
		}
		Collections.sort(names);
		return names;
	}

	public void testLoginAndLogout() throws Exception {
		IRepository r = newRepository();
		assertFalse(r.isLoggedIn());
		try {
			// Any repository call made before login must throw NotLoggedInException.
			r.getListing("/");
			fail("call before login");
		} catch (NotLoggedInException expected) {
		}
		try {
			r.login("test", "wrong", "default");
			fail("wrong password");
		} catch (GTRepositoryException e) {
			assertEquals("Failed to authenticate, username or password is incorrect", e.getMessage());
		}
		// The two-argument login opens the workspace named after the user, and no folder "test"
		// exists yet, so this login must fail.
		try {
			r.login("test", "test");
			fail("workspace 'test' does not exist");
		} catch (GTRepositoryException e) {
			assertEquals("Login failed workspace doesn't exist: test", e.getMessage());
		}
		r.login("test", "test", "default");
		assertTrue(r.isLoggedIn());
		r.logout();
		assertFalse(r.isLoggedIn());

		IRepository admin = login("admin", "admin");
		// Once admin creates the userspace "test" as a folder under the base, the same
		// two-argument login succeeds.
		admin.createUserspace("test");
		assertTrue(new File(base, "test").isDirectory());
		r.login("test", "test");
		assertTrue(r.isLoggedIn());
	}

	/** Only admin administers users and workspaces; a failed admin login must not grant it. */
	public void testAdminOnlyCalls() throws Exception {
		IRepository r = login("test", "test");
		try {
			// A failed admin login on a session already logged in as test must not raise its
			// rights.
			r.login("admin", "wrong", "default");
			fail("wrong password");
		} catch (GTRepositoryException expected) {
		}
		// Both the session with the failed admin login and a fresh test session must refuse
		// createUserspace, and no folder may be created.
		assertAccessViolation(r);
		assertAccessViolation(login("test", "test"));
		assertFalse(new File(base, "other").exists());
	}

	private void assertAccessViolation(IRepository r) throws Exception {
		try {
			r.createUserspace("other");
			fail("createUserspace allowed");
		} catch (AccessViolationException expected) {
		}
	}

	public void testUsers() throws Exception {
		IRepository admin = login("admin", "admin");
		// The two users come from the seeded users.dat.
		assertEquals(2, admin.getUserList().size());
		admin.addUser(new RepositoryUserInfo("carol", "pw".toCharArray(), "Carol", "Tester"));
		// The password is null here, yet the file keeps "pw" for carol, so an update leaves the
		// stored password alone when none is given.
		admin.updateUser(new RepositoryUserInfo("carol", null, "Carol C", "Lead"));
		admin.delUser("test");
		// The file is rewritten in order: admin stays first, test is gone and carol follows with
		// her updated fields.
		assertEquals(Arrays.asList("admin,admin,Administrator,Admin", "carol,pw,Carol C,Lead"),
				Files.readAllLines(new File(base, "users.dat").toPath()));

		IRepository carol = login("carol", "pw");
		assertTrue(carol.isLoggedIn());
		try {
			login("test", "test");
			fail("deleted user logged in");
		} catch (GTRepositoryException expected) {
		}
		// Index 1 is carol, because admin keeps the first line of the file after test is deleted.
		RepositoryUserInfo listed = (RepositoryUserInfo) login("admin", "admin").getUserList().get(1);
		assertEquals("carol", listed.getName());
		assertEquals("Carol C", listed.getRealname());
		assertEquals("Lead", listed.getDescription());
	}

	public void testRefusedUserChanges() throws Exception {
		IRepository admin = login("admin", "admin");
		try {
			// A comma in a field is refused, since it would split the comma-separated line into
			// more fields.
			admin.addUser(new RepositoryUserInfo("carol", "pw".toCharArray(), "Smith, Carol", "Tester"));
			fail("comma in a field written");
		} catch (GTRepositoryException expected) {
		}
		try {
			admin.addUser(new RepositoryUserInfo("test", "pw".toCharArray(), "Test", "Tester"));
			fail("duplicate user added");
		} catch (GTRepositoryException expected) {
			assertTrue(expected.getMessage().indexOf("already exist") != -1);
		}
		// Neither refused change may alter users.dat.
		assertEquals(Arrays.asList("admin,admin,Administrator,Admin", "test,test,,"),
				Files.readAllLines(new File(base, "users.dat").toPath()));
		// No file whose name starts with RSH may be left in the base folder after the refused
		// writes.
		assertEquals(0, base.list((dir, name) -> name.startsWith("RSH")).length);
	}

	public void testPackagesAndObjects() throws Exception {
		IRepository r = login("admin", "admin");
		r.createPackage("/m");
		r.createPackage("/m/p");
		// Text objects are stored as name plus extension under the workspace folder, here
		// default/m/p/Page.xml.
		r.putObject("/m/p/Page", new TextRepositoryObject("Page", "", "xml", PAGE));
		r.putObject("/m/logo", new BinaryRepositoryObject("logo", "", "gif", new byte[] {1, 2, 3}));
		// Setting "content" on a module path sets the module's own value, which getObject("/m")
		// returns later.
		r.setProperty("/m", "content", new TextProperty("<!DOCTYPE Module []>"));

		IRepositoryObject page = r.getObject("/m/p/Page");
		assertEquals("Flow", page.getTypename());
		assertEquals(PAGE, page.getValue());
		assertTrue(new File(base, "default/m/p/Page.xml").isFile());
		IRepositoryObject logo = r.getObject("/m/logo");
		assertEquals(IRepositoryObject.BINARY, logo.getType());
		assertTrue(Arrays.equals(new byte[] {1, 2, 3}, (byte[]) logo.getValue()));

		// the module's .properties stays out of its listing
		ModuleRepositoryObject module = (ModuleRepositoryObject) r.getObject("/m");
		assertEquals("<!DOCTYPE Module []>", module.getValue());
		// The module object's listing holds both the binary logo and the package p.
		assertEquals(Arrays.asList("logo", "p"), names(module.getListing()));
		PackageRepositoryObject p = (PackageRepositoryObject) r.getObject("/m/p");
		TextRepositoryObject listed = (TextRepositoryObject) p.getListing().get(0);
		assertEquals("Page", listed.getName());
		assertEquals("Flow", listed.getTypename());

		// getListing on the module path yields only the package p, while the module object's own
		// listing also holds logo.
		assertEquals(Arrays.asList("p"), names(r.getListing("/m")));
		assertEquals(Arrays.asList("m"), names(r.getFullListing()));
		RepositoryEntry info = r.getInfo("/m/p/Page");
		assertEquals("Flow", info.getType());
		assertEquals("xml", info.getExtension());
		assertFalse(info.isPackage());
		assertTrue(r.exists("/m/p/Page"));
		assertTrue(r.exists("/m/p"));
		assertFalse(r.exists("/m/none"));

		try {
			// A name containing white space is rejected with InvalidNameException.
			r.putObject("/m/p/Bad Name", new TextRepositoryObject("Bad Name", "", "xml", PAGE));
			fail("white space accepted");
		} catch (InvalidNameException expected) {
		}
		try {
			// A path that climbs above the workspace with ".." is rejected, so users.dat next to
			// the workspace cannot be reached.
			r.getObject("/m/../../users");
			fail("parent reference accepted");
		} catch (PathInvalidException expected) {
		}
	}

	public void testProperties() throws Exception {
		IRepository r = login("admin", "admin");
		r.createPackage("/m");
		r.putObject("/m/Page", new TextRepositoryObject("Page", "", "xml", PAGE));
		r.setProperty("/m/Page", "author", new TextProperty("Ada"));
		r.setProperty("/m/Page", "binaryName", new TextProperty("logo.gif"));
		r.setProperty("/m/Page", "binaryContent", new BinaryProperty(new byte[] {7, 8}));

		// A second logged-in repository reads the values back, so they are stored on disk rather
		// than held by the first session.
		IRepository other = login("admin", "admin");
		assertEquals("Ada", other.getProperty("/m/Page", "author").getValue());
		assertEquals("logo.gif", other.getProperty("/m/Page", "binaryName").getValue());
		assertTrue(Arrays.equals(new byte[] {7, 8}, (byte[]) other.getProperty("/m/Page", "binaryContent").getValue()));
		// The binary content is written as a file named by the binaryName property, inside a
		// folder named after the object.
		assertTrue(new File(base, "default/m/Page/logo.gif").isFile());

		// lastModified is read from the file's modification time: setting it to 1000000000000 ms
		// makes the property the Date of that same millisecond.
		new File(base, "default/m/Page.xml").setLastModified(1000000000000L);
		assertEquals(new Date(1000000000000L), other.getProperty("/m/Page", "lastModified").getValue());
		try {
			other.getProperty("/m/Page", "missing");
			fail("missing property");
		} catch (GTRepositoryException e) {
			// An unknown property name fails with a message naming both the property and the path.
			assertEquals("Property missing not found at /m/Page", e.getMessage());
		}
	}

	public void testDeleteMoveCopy() throws Exception {
		IRepository r = login("admin", "admin");
		r.createPackage("/m");
		r.createPackage("/m/p");
		r.putObject("/m/p/Page", new TextRepositoryObject("Page", "", "xml", PAGE));
		r.setProperty("/m/p/Page", "author", new TextProperty("Ada"));

		r.copy("/m/p/Page", "/m/p/Copy");
		assertEquals(PAGE, r.getObject("/m/p/Copy").getValue());
		// Moving a package renames its folder, taking the page and its copy with it.
		r.move("/m/p", "/m/q");
		assertFalse(r.exists("/m/p"));
		assertEquals(Arrays.asList("Copy", "Page"), names(r.getListing("/m/q")));
		r.move("/m/q/Page", "/m/q/Home");
		// Moving an object carries its properties along, so author is still Ada under the new
		// name.
		assertEquals("Ada", r.getProperty("/m/q/Home", "author").getValue());
		assertFalse(r.exists("/m/q/Page"));

		r.delete("/m/q/Home");
		assertFalse(r.exists("/m/q/Home"));
		// Deleting the object also removes the folder that held its properties.
		assertFalse(new File(base, "default/m/q/Home").exists());
		r.delete("/m/q");
		assertFalse(r.exists("/m/q"));

		try {
			// Without version control, copying a package fails with a message starting "Unknown
			// type".
			r.copy("/m", "/n");
			fail("package copied without version control");
		} catch (GTRepositoryException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unknown type"));
		}
	}

	public void testCheckAndFixEncoding() throws Exception {
		IRepository r = login("admin", "admin");
		r.createPackage("/m");
		File file = new File(base, "default/m/Latin.xml");
		// The bytes are written as ISO-8859-1, so the é is a single byte that is not valid UTF-8.
		Files.write(file.toPath(), "<!DOCTYPE Page []>\n<Page title=\"caf\u00e9\"/>\n".getBytes("ISO-8859-1"));

		// The first call finds the invalid bytes, rewrites the file as UTF-8 and returns true; the
		// second finds valid UTF-8 and returns false.
		assertTrue(r.checkAndFixEncoding("/m/Latin"));
		assertEquals("<!DOCTYPE Page []>\n<Page title=\"caf\u00e9\"/>\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertFalse(r.checkAndFixEncoding("/m/Latin"));
	}

	/** Content set with an encoding before the first read is not replaced by the file's. */
	public void testContentSetBeforeRead() throws Exception {
		IRepository r = login("admin", "admin");
		r.createPackage("/m");
		r.putObject("/m/Page", new TextRepositoryObject("Page", "", "xml", PAGE));
		// getObject returns a DeferredReadingTextRepositoryObject whose file is not yet read, so
		// content set now must win over the file's.
		DeferredReadingTextRepositoryObject page = (DeferredReadingTextRepositoryObject) r.getObject("/m/Page");
		page.setContent("<Flow/>", "UTF-8");
		assertEquals("<Flow/>", page.getValue());
	}

	public void testConfigureLogging() throws Exception {
		File logs = new File(base, "logs");
		// The logs folder does not exist beforehand; configureLogging must create it together with
		// the named log file.
		factory().configureLogging(logs.getPath(), "repository.log", "INFO");
		assertTrue(new File(logs, "repository.log").isFile());
	}
}
