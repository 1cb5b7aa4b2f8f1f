/*
 * Checks that the initialiser singleton builds its repository from kernel.repository.* system
 * properties. setUp lays out a users file and a module m holding one Flow page with a .properties
 * file. It then sets the five keys with a wrong password and clears the singleton. tearDown clears
 * the singleton and the keys and deletes the folder.
 */
package com.norlabex.repository.init;

import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.RepositoryTestSetupHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import junit.framework.TestCase;

/**
 * The initialiser configured through the kernel.repository.* system properties over a
 * file-system repository laid out on disk.
 */
public class RepositoryInitialiserTest extends TestCase {

	/**
	 * Factory class, base path option, user name, password and workspace. The values in setUp line
	 * up with these keys by index.
	 */
	private static final String[] KEYS = {"kernel.repository.factory", "kernel.repository.options.repository.filesystem.base.path",
			"kernel.repository.username", "kernel.repository.password", "kernel.repository.workspace"};

	private File base;

	protected void setUp() throws Exception {
		base = Files.createTempDirectory("reposinit").toFile();
		Files.write(new File(base, "users.dat").toPath(), "admin,admin,,\n".getBytes("UTF-8"));
		File module = new File(base, "default/m/Page");
		module.mkdirs();
		Files.write(new File(base, "default/m/Page.xml").toPath(), "<!DOCTYPE Flow []>\n<Flow/>\n".getBytes("UTF-8"));
		// Page's properties live in .properties inside its own folder, and the test expects author
		// back as a property of /m/Page.
		Files.write(new File(module, ".properties").toPath(), "author=Ada\n".getBytes("ISO-8859-1"));
		String[] values = {"com.norlabex.repository.filesystem.FileSystemRepositoryFactory", base.getPath(), "admin", "wrong", "default"};
		for (int i = 0; i < KEYS.length; i++) {
			System.setProperty(KEYS[i], values[i]);
		}
		// Drops any initialiser left by an earlier test, so getInstance reads the properties just
		// set.
		RepositoryInitialiser.setInstance(null);
	}

	protected void tearDown() throws Exception {
		RepositoryInitialiser.setInstance(null);
		for (String key : KEYS) {
			System.clearProperty(key);
		}
		RepositoryTestSetupHelper.deleteDirectory(base.getPath());
	}

	public void testRepositoryFromSystemProperties() throws Exception {
		IRepositoryInitialiser init = RepositoryInitialiser.getInstance();
		try {
			// The first call tries the wrong password and must fail.
			init.getListing("/m");
			fail("wrong password accepted");
		} catch (GTRepositoryException expected) {
		}
		// a failed login is retried on the next call
		System.setProperty("kernel.repository.password", "admin");
		// The folder m/Page belongs to Page and adds no entry of its own, so the listing holds one
		// item.
		List<?> listing = init.getListing("/m");
		assertEquals(1, listing.size());
		assertEquals("Page", ((RepositoryEntry) listing.get(0)).getName());
		assertEquals("Flow", init.getObject("/m/Page").getTypename());
		assertEquals("Ada", init.getProperty("/m/Page", "author").getValue());
	}
}
