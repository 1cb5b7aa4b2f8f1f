/*
 * Starts HTTPRepositoryServer over a file-system repository in build/http-repository, on a
 * loopback port the system picks, and drives a RemoteRepositoryClient against it. It checks that a
 * server-side RuntimeException reaches the client as a GTRepositoryException. It also checks that
 * non-ASCII text survives a put and a get, and that a login lapses after a pause and is renewed by
 * the next call.
 */
package com.norlabex.repository.remote;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import junit.framework.TestCase;

import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.RepositoryTestSetupHelper;
import com.norlabex.repository.TextRepositoryObject;
import com.norlabex.repository.filesystem.FileSystemRepositoryFactory;
import com.sun.net.httpserver.HttpServer;

/**
 * RemoteRepositoryClient over HTTPTransport to HTTPRepositoryServer on a free loopback port.
 */
public class HTTPRepositoryServerTest extends TestCase {

	public void testClientOverHTTP() throws Exception {
		String base = "build/http-repository";
		RepositoryTestSetupHelper.deleteDirectory(base);
		new File(base).mkdirs();
		FileWriter users = new FileWriter(base + "/users.dat");
		users.write("admin,admin,admin,admin\n");
		users.close();
		Properties props = new Properties();
		props.setProperty("repository.filesystem.base.path", base);
		FileSystemRepositoryFactory factory = new FileSystemRepositoryFactory();
		factory.configure(new JavaPropertyProvider(props));
		// Port 0 lets the system choose a free port, which is read back from the server for the
		// client's URL. The sleep below relies on the login not outlasting 4500 ms.
		HttpServer http = HTTPRepositoryServer.start(factory, new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 2000);
		try {
			props.setProperty("repository.client.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/repository");
			props.setProperty("repository.client.timeout", "5000");
			props.setProperty("repository.response.timeout", "20000");
			RemoteRepositoryClient client = new RemoteRepositoryClient();
			client.configure(new JavaPropertyProvider(props));

			client.disableIndexWorkspace(true);
			client.login("admin", "admin", "default");
			try {
				// With indexing disabled, this call fails on the server.
				client.isIndexUpToDate();
				fail();
			} catch (GTRepositoryException e) {
				// a RuntimeException on the server: an empty body and the errortext header
				assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to process remote request - "
						+ "No response from remote repository request: java.lang.NullPointerException"));
			}
			client.createPackage("/core");
			String text = "<!DOCTYPE Flow []>\n<Flow a=\"\u00e9\u20ac\"/>";
			client.putObject("/core/P\u00e4ge", new TextRepositoryObject("P\u00e4ge", "Flow", "xml", text));
			assertEquals(text, client.getObject("/core/P\u00e4ge").getValue());
			assertTrue(client.isLoggedIn());

			// A long enough wait for the server to drop the login. The exists call that follows
			// logs in again.
			Thread.sleep(4500);
			assertFalse(client.isLoggedIn());
			assertTrue(client.exists("/core"));
			assertTrue(client.isLoggedIn());
		} finally {
			// Stops with no delay in finally, so the port is freed even when an assertion fails.
			http.stop(0);
		}
	}
}
