/*
 * Runs IRepository calls through RemoteRepositoryClient and a DirectTransportTestHelper straight
 * into a RemoteRepositoryServer over a local repository, with no network. setUp gives each test a
 * new client logged in as admin, with a package /core holding one Flow page. The tests cover
 * listings, objects and binaries, properties, move, copy and delete, user management, version
 * control commands, exception classes and configuration.
 */
package com.norlabex.repository.remote;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import junit.framework.TestCase;

import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.AccessViolationException;
import com.norlabex.repository.BinaryProperty;
import com.norlabex.repository.BinaryRepositoryObject;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.ModuleRepositoryObject;
import com.norlabex.repository.NotLoggedInException;
import com.norlabex.repository.PackageRepositoryObject;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.TextProperty;
import com.norlabex.repository.TextRepositoryObject;
import com.norlabex.repository.filesystem.FileSystemRepositoryTestSetup;

/**
 * IRepository calls through the client, the direct transport and the server over a local repository.
 */
public class RemoteRepositoryClientTest extends TestCase {

	private static final byte[] GIF = {71, 73, 70, 0, -1};

	private RemoteRepositoryClient client;

	protected void setUp() throws Exception {
		client = newClient();
		client.login("admin", "admin", "default");
		client.createPackage("/core");
		client.putObject("/core/Page", new TextRepositoryObject("Page", "Flow", "xml", "<!DOCTYPE Flow []>\n<Flow/>"));
	}

	/**
	 * The local repository is logged out, so the server starts with no session and only the
	 * client's login opens one.
	 */
	private static RemoteRepositoryClient newClient() throws GTRepositoryException {
		IRepository local = FileSystemRepositoryTestSetup.getRepository();
		local.logout();
		return new RemoteRepositoryClient(new DirectTransportTestHelper(new RemoteRepositoryServer(local)));
	}

	public void testListingsAndInfo() throws Exception {
		assertTrue(client.isLoggedIn());
		assertEquals("core", ((RepositoryEntry) client.getListing("/").get(0)).getName());
		RepositoryEntry info = client.getInfo("/core/Page");
		assertEquals("Page", info.getName());
		assertEquals("Flow", info.getType());
		assertTrue(client.exists("/core/Page"));
		// A missing path answers false rather than throwing.
		assertFalse(client.exists("/core/Missing"));
	}

	public void testObjects() throws Exception {
		// Non-ASCII letters and an escaped ampersand must come back unchanged.
		String text = "<!DOCTYPE Flow []>\n<Flow a=\"\u00e9\u20ac &amp; \"/>";
		client.putObject("/core/P\u00e4ge", new TextRepositoryObject("P\u00e4ge", "Flow", "xml", text));
		assertEquals(text, client.getObject("/core/P\u00e4ge").getValue());

		client.createPackage("/core/images");
		client.putObject("/core/images/logo", new BinaryRepositoryObject("logo", "", "gif", GIF));
		assertTrue(Arrays.equals(GIF, (byte[]) client.getObject("/core/images/logo").getValue()));
		// A package's listing holds the objects themselves, here the BinaryRepositoryObject just
		// put.
		List listing = ((PackageRepositoryObject) client.getObject("/core/images")).getListing();
		assertEquals("logo", ((BinaryRepositoryObject) listing.get(0)).getName());

		// Setting the module's content property is what getObject then returns as the module's
		// value.
		client.setProperty("/core", "content", new TextProperty("<!DOCTYPE Module []>"));
		ModuleRepositoryObject module = (ModuleRepositoryObject) client.getObject("/core");
		assertEquals("<!DOCTYPE Module []>", module.getValue());
		byte[] jar = client.getModuleContents("/core", null, null);
		// Module contents are jar bytes, which start with the zip signature PK.
		assertEquals("PK", new String(jar, 0, 2, "ISO-8859-1"));
	}

	public void testProperties() throws Exception {
		client.setProperty("/core/Page", "title", new TextProperty("a <b> & c"));
		assertEquals("a <b> & c", client.getProperty("/core/Page", "title").getValue());
		Date modified = (Date) client.getProperty("/core/Page", "lastModified").getValue();
		// lastModified comes back as a Date set within the last minute.
		assertTrue(System.currentTimeMillis() - modified.getTime() < 60000);
		client.setProperty("/core/Page", "binaryName", new TextProperty("logo.gif"));
		client.setProperty("/core/Page", "binaryContent", new BinaryProperty(GIF));
		assertTrue(Arrays.equals(GIF, (byte[]) client.getProperty("/core/Page", "binaryContent").getValue()));
	}

	public void testMoveCopyDelete() throws Exception {
		client.move("/core/Page", "/core/Moved");
		client.copy("/core/Moved", "/core/Copied");
		assertFalse(client.exists("/core/Page"));
		assertEquals("Copied", client.getObject("/core/Copied").getName());
		client.delete("/core/Moved");
		assertFalse(client.exists("/core/Moved"));
	}

	public void testUsers() throws Exception {
		client.addUser(new RepositoryUserInfo("carol", "pw".toCharArray(), "Carol", "tester"));
		// The update passes a null password, and only the changed real name is checked.
		client.updateUser(new RepositoryUserInfo("carol", null, "Carol C", "tester"));
		// Index 3, because the setup's users file yields three users before carol, as the size
		// check after deleting her shows.
		RepositoryUserInfo carol = (RepositoryUserInfo) client.getUserList().get(3);
		assertEquals("Carol C", carol.getRealname());
		client.delUser("carol");
		assertEquals(3, client.getUserList().size());
	}

	/**
	 * Without version control the server answers "Not supported": the commands reach it.
	 */
	public void testVersionControlCommandsReachTheServer() throws Exception {
		try {
			client.getChangeSetForUpdate("/core");
			fail();
		} catch (GTRepositoryException e) {
			assertEquals("Not supported", e.getMessage());
		}
		// One call per pass, so each command must throw on its own.
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0) client.resolveUsingMine("/core/Page");
				if (i == 1) client.resolveUsingTheirs("/core/Page");
				if (i == 2) client.resolveAsMerged("/core/Page");
				fail();
			} catch (GTRepositoryException e) {
				assertEquals("Not supported", e.getMessage());
			}
		}
	}

	public void testErrorsCrossAsTheirClass() throws Exception {
		try {
			// A new client that never logged in.
			newClient().getObject("/core/Page");
			fail();
		} catch (NotLoggedInException e) {
			assertEquals("Not logged in", e.getMessage());
		}
		// Logging in again as test replaces this client's admin session.
		client.login("test", "test", "default");
		try {
			client.getUserList();
			fail();
		} catch (AccessViolationException e) {
			assertEquals("This operation is only available to the admin user.", e.getMessage());
		}
	}

	public void testConfigure() throws Exception {
		// With a null server, configure can be checked only through the transport's fields.
		DirectTransportTestHelper transport = new DirectTransportTestHelper(null);
		Properties props = new Properties();
		props.setProperty("repository.client.url", "http://localhost:8123/repository");
		props.setProperty("repository.client.timeout", "500");
		new RemoteRepositoryClient(transport).configure(new JavaPropertyProvider(props));
		// The given timeout reaches the transport. With no repository.response.timeout set, the
		// response timeout stays 0.
		assertEquals(500, transport.m_connectionTimeout);
		assertEquals(0, transport.m_responseTimeout);
		// An unconfigured client over the same transport reports host and port from the URL set
		// above.
		assertEquals("localhost:8123", new RemoteRepositoryClient(transport).getConnectionDetails());
		props.remove("repository.client.url");
		try {
			// Without repository.client.url, configure fails.
			new RemoteRepositoryClient(transport).configure(new JavaPropertyProvider(props));
			fail();
		} catch (GTRepositoryException e) {
			assertEquals("Missing required repository.client.url parameter", e.getMessage());
		}
	}
}
