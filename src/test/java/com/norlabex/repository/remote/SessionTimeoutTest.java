/*
 * Checks that a remote client, connected to a server wrapping a local file-system repository
 * through a direct transport helper, logs in again with its stored credentials after the server
 * drops the session. It also checks that a failing re-login surfaces as an authentication error
 * and that an explicit client logout is not undone.
 */
package com.norlabex.repository.remote;

import junit.framework.TestCase;

import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.NotLoggedInException;
import com.norlabex.repository.filesystem.FileSystemRepositoryTestSetup;

/**
 * A lost server session is re-established by the client's stored login.
 */
public class SessionTimeoutTest extends TestCase {

	private IRepository local;
	private RemoteRepositoryServer server;
	private RemoteRepositoryClient client;

	protected void setUp() throws Exception {
		local = FileSystemRepositoryTestSetup.getRepository();
		// Logs the local repository out first, so later isLoggedIn checks on it reflect only
		// logins made through the server.
		local.logout();
		server = new RemoteRepositoryServer(local);
		client = new RemoteRepositoryClient(new DirectTransportTestHelper(server));
		client.login("admin", "admin", "default");
	}

	public void testClientLogsInAgainAfterServerLogout() throws Exception {
		server.logout();
		assertFalse(local.isLoggedIn());
		assertTrue(client.exists("/"));
		assertTrue(local.isLoggedIn());
	}

	public void testFailingReloginIsReportedOnce() throws Exception {
		// Changes admin's password on the server while the client still holds "admin", so the
		// automatic re-login after the server logout must fail.
		client.updateUser(new RepositoryUserInfo("admin", "changed".toCharArray(), "admin", "admin"));
		server.logout();
		try {
			client.exists("/");
			fail();
		} catch (GTRepositoryException e) {
			assertEquals("Failed to authenticate, username or password is incorrect", e.getMessage());
		}
	}

	public void testNoReloginAfterLogout() throws Exception {
		// An explicit client logout clears the stored login, so exists throws instead of logging
		// in again and the local repository stays logged out.
		client.logout();
		try {
			client.exists("/");
			fail();
		} catch (NotLoggedInException e) {
			assertFalse(local.isLoggedIn());
		}
	}
}
