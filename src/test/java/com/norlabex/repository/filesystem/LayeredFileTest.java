/*
 * Runs a FileSystemRepository that reads a read-only base tree and writes to a separate writeable
 * root, with fixtures such as getRootFile, readonlyUserspaceDir and createBasicFileInDirectory
 * coming from LayeredFileTestCase. One test checks that reads reach files in the base, that new
 * objects land only in the writeable root, and that deletes hide objects in either layer; the
 * other checks a child's path relative to the base.
 */
package com.norlabex.repository.filesystem;

import com.norlabex.repository.IRepository;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.RepositoryTestSetupHelper;
import com.norlabex.repository.TextRepositoryObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A FileSystemRepository built with LayeredFile (FileSystemRepositoryTestSetup with
 * repository.writeable.test.path): the read-only tree is the base, writes land in the writeable root.
 */
public class LayeredFileTest extends LayeredFileTestCase {

	private static final String PAGE = "<!DOCTYPE Flow []>\n<Flow/>\n";

	public LayeredFileTest(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		// The build folder is made before the superclass setup, and the writeable root is emptied
		// afterwards, so no earlier writes remain.
		new File("build").mkdirs();
		super.setUp();
		RepositoryTestSetupHelper.deleteDirectory(getRootFile().getPath());
	}

	private static List<String> names(List<?> entries) {
		List<String> names = new ArrayList<String>();
		for (Object e : entries) {
			names.add(((RepositoryEntry) e).getName());
		}
		Collections.sort(names);
		return names;
	}

	/** Reads from the base, writes to the writeable root; delete works in both layers. */
	public void testLayeredRepository() throws Exception {
		File writeable = getRootFile();
		// The property is read when the repository is built and cleared in finally, so later tests
		// never see it, even when getRepository throws.
		System.setProperty("repository.writeable.test.path", writeable.getPath());
		IRepository r;
		try {
			r = FileSystemRepositoryTestSetup.getRepository(readonlyUserspaceDir.getPath(), null, false, null);
		} finally {
			System.clearProperty("repository.writeable.test.path");
		}
		File readable = new File(readonlyUserspaceDir, "default/m");
		readable.mkdirs();
		// Base.xml is written into the read-only tree after the repository exists, so the read
		// below shows that reads reach the base tree directly.
		Files.write(new File(readable, "Base.xml").toPath(), PAGE.getBytes("UTF-8"));

		assertEquals(PAGE, r.getObject("/m/Base").getValue());
		r.putObject("/m/New", new TextRepositoryObject("New", "", "xml", PAGE));
		assertTrue(new File(writeable, "default/m/New.xml").isFile());
		// The new object exists only in the writeable root; the read-only tree gains no file.
		assertFalse(new File(readable, "New.xml").exists());
		assertEquals(Arrays.asList("Base", "New"), names(r.getListing("/m")));

		r.delete("/m/New");
		assertFalse(r.exists("/m/New"));
		assertFalse(new File(writeable, "default/m/New.xml").exists());
		r.delete("/m/Base");
		assertFalse(r.exists("/m/Base"));
		// Deleting an object of the base hides it from the repository while its file stays in the
		// read-only tree.
		assertTrue(new File(readable, "Base.xml").isFile());
	}

	/** A child's path relative to the base is "dir/name", as IFile says. */
	public void testPathRelativeToBase() {
		assertEquals(RELATIVE_DIRNAME + "/" + RELATIVE_FILENAME, createBasicFileInDirectory().getPathRelativeToBase());
	}
}
