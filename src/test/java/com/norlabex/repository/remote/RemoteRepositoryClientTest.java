package com.norlabex.repository.remote;

import junit.framework.TestCase;

import com.norlabex.repository.IRepository;
import com.norlabex.repository.filesystem.FileSystemRepositoryTestSetup;

/**
 * IRepository calls through the client, the direct transport and the server over a local repository.
 */
public class RemoteRepositoryClientTest extends TestCase {

	public void testLoginAndListing() throws Exception {
		IRepository local = FileSystemRepositoryTestSetup.getRepository();
		local.logout();
		RemoteRepositoryClient client = new RemoteRepositoryClient(
			new DirectTransportTestHelper(new RemoteRepositoryServer(local)));
		client.login("admin", "admin", "default");
		assertTrue(client.isLoggedIn());
		client.createPackage("/core");
		assertTrue(client.exists("/core"));
	}
}
