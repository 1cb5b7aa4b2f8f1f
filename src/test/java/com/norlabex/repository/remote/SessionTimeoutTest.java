package com.norlabex.repository.remote;

import junit.framework.TestCase;

import com.norlabex.repository.IRepository;
import com.norlabex.repository.filesystem.FileSystemRepositoryTestSetup;

/**
 * A lost server session is re-established by the client's stored login.
 */
public class SessionTimeoutTest extends TestCase {

	public void testClientLogsInAgainAfterServerLogout() throws Exception {
		IRepository local = FileSystemRepositoryTestSetup.getRepository();
		local.logout();
		RemoteRepositoryServer server = new RemoteRepositoryServer(local);
		RemoteRepositoryClient client = new RemoteRepositoryClient(new DirectTransportTestHelper(server));
		client.login("admin", "admin", "default");
		server.logout();
		assertFalse(local.isLoggedIn());
		assertTrue(client.exists("/"));
		assertTrue(local.isLoggedIn());
	}
}
