/*
 * Tests moving module content between a source folder, a file-system repository, jars and export
 * folders. setUp lays out a temp tree: base holds a users file and one folder per workspace, and
 * src holds a module descriptor, a typed page, its binary and an empty package. tearDown deletes
 * the whole tree. login opens a repository over base for one workspace, importSource pushes src
 * into it, and assertCore checks the result, so most tests import first and then export or import
 * again into a second workspace. runImporter drives the command-line main through system
 * properties and captures what it prints.
 */
package com.norlabex.repository.importing;

import com.norlabex.common.session.gtx.ImportExportResponseResult;
import com.norlabex.common.session.gtx.ImportExportStatusItem;
import com.norlabex.common.util.exporting.ExportingModule;
import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.RepositoryTestSetupHelper;
import com.norlabex.repository.exporting.BinaryContentExporter;
import com.norlabex.repository.exporting.NonInteractiveFileSystemExporter;
import com.norlabex.repository.exporting.NonInteractiveJarExporter;
import com.norlabex.repository.filesystem.FileSystemRepositoryFactory;
import com.norlabex.repository.filesystem.SVNFileSystemRepositoryFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import junit.framework.TestCase;

import org.tigris.subversion.javahl.SVNClientSynchronized;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * The command-line importer, the import and export API and round trips through a jar and a
 * directory, on a file-system repository in a temp folder.
 */
public class ImportExportTest extends TestCase {

	/**
	 * The text of core.xml. assertCore expects it back as the content property of the module path,
	 * and testExport reads the exported copy as ISO-8859-1.
	 */
	private static final String DESCRIPTOR = "<?xml version=\"1.0\"?>\n<!DOCTYPE Module []>\n<Module name=\"core\"/>\n";
	/**
	 * The text of Page.xml. Its DOCTYPE names Flow, the typename assertCore expects for
	 * /core/pkg/Page.
	 */
	private static final String PAGE = "<?xml version=\"1.0\"?>\n<!DOCTYPE Flow []>\n<Flow name=\"hello\"/>\n";
	/**
	 * The bytes of logo.gif, compared with Arrays.equals after each round trip, so a change to any
	 * single byte fails the test.
	 */
	private static final byte[] GIF = { 'G', 'I', 'F', '8', '9', 'a', 0, 1, (byte) 0xff };

	/**
	 * tmp is the per-test root. base holds users.dat and the workspace folders, and src is the
	 * folder tree that gets imported.
	 */
	private File tmp, base, src;

	protected void setUp() throws IOException {
		tmp = Files.createTempDirectory("impexp").toFile();
		base = new File(tmp, "base");
		src = new File(tmp, "src");
		// Comma-separated user lines. login signs in as admin/admin, and the importer tests pass
		// gtx_system as the system password.
		write(new File(base, "users.dat"), "admin,admin,Administrator\ngtx_system,gtx_system\n".getBytes());
		write(new File(src, "core.xml"), DESCRIPTOR.getBytes());
		write(new File(src, "core/pkg/Page.xml"), PAGE.getBytes());
		// A folder named after Page, beside Page.xml, holds Page's binary. assertCore expects it
		// as Page's binaryName and binaryContent properties.
		write(new File(src, "core/pkg/Page/logo.gif"), GIF);
		// A folder with no files, which assertCore still expects to arrive as a package.
		new File(src, "core/empty").mkdirs();
	}

	protected void tearDown() throws Exception {
		// Removes every workspace, jar and export folder written under tmp, so no test sees
		// another test's output.
		RepositoryTestSetupHelper.deleteDirectory(tmp.getPath());
	}

	/**
	 * Creates missing parent folders first, so callers can name a deep path in one call.
	 */
	private static void write(File f, byte[] contents) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		os.write(contents);
		os.close();
	}

	/**
	 * Creates the workspace folder before login. Each call builds a fresh repository object over
	 * the same base, and indexing is switched off after login.
	 */
	private IRepository login(String workspace) throws Exception {
		new File(base, workspace).mkdirs();
		FileSystemRepositoryFactory factory = new FileSystemRepositoryFactory();
		Properties props = new Properties();
		props.setProperty("repository.filesystem.base.path", base.getPath());
		factory.configure(new JavaPropertyProvider(props));
		IRepository r = factory.newInstance();
		r.login("admin", "admin", workspace);
		r.disableIndexWorkspace(true);
		return r;
	}

	/** Imports the source folder into a workspace through the API. */
	private IRepository importSource(String workspace) throws Exception {
		IRepository r = login(workspace);
		// The factory takes a type name and the source path. Both "directory" here and "Directory"
		// in testDirectoryImport give a directory source.
		AbstractImportSource source = (AbstractImportSource) NonInteractiveImportSourceFactory.constructImportSource("directory", src.getPath());
		source.setRepositoryObject(r);
		// The repository must be set before import. The returned status items are dropped here.
		source.importRepository();
		return r;
	}

	/**
	 * Keys items by name in a TreeMap, so toString lists them sorted and a whole result can be
	 * compared as one string. A name reported twice keeps only its last result.
	 */
	private static Map<String, String> results(ImportExportResponseResult result) {
		Map<String, String> map = new TreeMap<String, String>();
		for (Object o : result.getItems())
			map.put(((ImportExportStatusItem) o).getName(), ((ImportExportStatusItem) o).getResult());
		return map;
	}

	/** The module /core of r holds the source's descriptor, type and binary. */
	private static void assertCore(IRepository r, String module) throws Exception {
		// The descriptor becomes a property of the module path itself, not an object under it.
		assertEquals(DESCRIPTOR, r.getProperty(module, "content").getValue());
		assertEquals("Flow", r.getObject(module + "/pkg/Page").getTypename());
		assertEquals(PAGE, r.getObject(module + "/pkg/Page").getValue());
		// The binary keeps its file name and its bytes as two properties of the object whose
		// folder held it.
		assertEquals("logo.gif", r.getProperty(module + "/pkg/Page", "binaryName").getValue());
		assertTrue(Arrays.equals(GIF, (byte[]) r.getProperty(module + "/pkg/Page", "binaryContent").getValue()));
		// core/empty held no files but must still exist as a package.
		assertTrue(r.getInfo(module + "/empty").isPackage());
	}

	/** Runs the importer's main with the given system properties, restored afterwards; returns its output. */
	private String runImporter(String... keyValues) {
		// Clones the system properties before changing them and restores the whole set in finally,
		// so keys set here never leak into later tests, even if main throws.
		Properties saved = (Properties) System.getProperties().clone();
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try {
			// keyValues is read as key, value pairs, so its length must be even.
			for (int i = 0; i < keyValues.length; i += 2)
				System.setProperty(keyValues[i], keyValues[i + 1]);
			System.setOut(new PrintStream(captured, true));
			// Errors go to the same captured stream, so refusal messages printed to System.err are
			// returned too.
			System.setErr(System.out);
			// main takes no arguments and reads every setting from the system properties set
			// above.
			RepositoryImportHandler.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
			System.setProperties(saved);
		}
		return captured.toString();
	}

	/** With import.indexWorkspace the importer waits for the index before it returns. */
	public void testImporterMainImportsAndIndexes() throws Exception {
		// No workspace is passed to the importer, and the checks below find the result by logging
		// in to default.
		String out = runImporter("repository.filesystem.base.path", base.getPath(), "import.userspace", src.getPath(),
				"jackrabbit.gtx_system_password", "gtx_system", "import.indexWorkspace", "True");
		assertTrue(out, out.startsWith("Time taken to import userspace: "));
		IRepository r = login("default");
		assertCore(r, "/core");
		// Type search finds the one Flow only if the index was built before main returned.
		assertEquals(1, r.searchForType("Flow", "/").size());
	}

	public void testImporterRefusesBothOrNeitherSource() throws Exception {
		// Both a userspace and a jar file are given, which is refused even though x.jar was never
		// created.
		String err = runImporter("repository.filesystem.base.path", base.getPath(), "import.userspace", src.getPath(),
				"import.jarfile", new File(tmp, "x.jar").getPath(), "jackrabbit.gtx_system_password", "gtx_system");
		assertTrue(err, err.startsWith("Cannot import: please specify *either*"));
		// A userspace of a single blank counts as none given, and there is no jarfile either.
		err = runImporter("repository.filesystem.base.path", base.getPath(), "import.userspace", " ",
				"jackrabbit.gtx_system_password", "gtx_system");
		assertTrue(err, err.startsWith("Cannot import: userspace or jarfile"));
		// Neither refused run may have imported anything into default.
		assertFalse(new File(base, "default/core").exists());
	}

	/** One flat list of status items; names with a space or more than one dot are refused. */
	public void testDirectoryImport() throws Exception {
		// Adds a name with a space, expected to be Ignored, and a name with two dots, expected to
		// be a Failure.
		write(new File(src, "core/pkg/bad name.xml"), PAGE.getBytes());
		write(new File(src, "core/pkg/a.b.xml"), PAGE.getBytes());
		// A CVS folder shows up among the module names but is reported Ignored on import.
		new File(src, "CVS").mkdirs();
		IRepository r = login("default");
		FileSystemImportSource source = (FileSystemImportSource) NonInteractiveImportSourceFactory.constructImportSource("Directory", src.getPath());
		source.setRepositoryObject(r);
		// Module names are the top-level folders, sorted through a TreeSet so the check does not
		// depend on listing order.
		assertEquals("[CVS, core]", new TreeSet<String>(Arrays.asList(source.getImportableModuleNames())).toString());
		Map<String, String> items = results(source.importRepository());
		// Only files and the ignored CVS folder give items. core.xml and the empty folder give
		// none, though assertCore shows they were imported.
		assertEquals("{/CVS=Ignored, /core/pkg/Page.xml=Success, /core/pkg/Page/logo.gif=Success, "
				+ "/core/pkg/a.b.xml=Failure, /core/pkg/bad name.xml=Ignored}", items.toString());
		assertCore(r, "/core");
		// The failed a.b.xml left nothing at the name before its first dot.
		assertFalse(r.exists("/core/pkg/a"));
		// importFile takes a source path and a target folder. The object lands under /other, named
		// after the file without its .xml suffix.
		assertEquals("{/core/pkg/Page.xml=Success}", results(source.importFile("/core/pkg/Page.xml", "/other")).toString());
		assertEquals(PAGE, r.getObject("/other/Page").getValue());
	}

	/** A dot in a folder's name does not make the files in it a Failure. */
	public void testDirectoryImportFromDottedFolder() throws Exception {
		// v1.0 is a folder, so the object's path keeps the dotted folder name whole.
		write(new File(src, "core/v1.0/Page.xml"), PAGE.getBytes());
		assertEquals(PAGE, importSource("default").getObject("/core/v1.0/Page").getValue());
	}

	/** A folder whose type file differs in letter case is still read from its own name. */
	public void testDirectoryImportFolderCasedUnlikeItsType() throws Exception {
		write(new File(src, "core/pkg/Sub.xml"), PAGE.getBytes());
		// The folder SUB and the type file Sub.xml differ in case, and the inner object is
		// expected under /core/pkg/Sub.
		write(new File(src, "core/pkg/SUB/Inner.xml"), PAGE.getBytes());
		assertEquals(PAGE, importSource("default").getObject("/core/pkg/Sub/Inner").getValue());
	}

	public void testExport() throws Exception {
		IRepository r = importSource("default");
		File dir = new File(tmp, "out");
		NonInteractiveFileSystemExporter exporter = new NonInteractiveFileSystemExporter(dir.getPath());
		exporter.setRepository(r);
		// exportModule gets null as its second argument. Success is judged by the absence of any
		// Failure item.
		assertFalse(results(exporter.exportModule("/core", null)).containsValue("Failure"));
		// The descriptor is written back as core.xml beside the module folder. Both texts are
		// ASCII, so reading one as ISO-8859-1 and the other as UTF-8 still compares equal.
		assertEquals(DESCRIPTOR, new String(Files.readAllBytes(new File(dir, "core.xml").toPath()), "ISO-8859-1"));
		assertEquals(PAGE, new String(Files.readAllBytes(new File(dir, "core/pkg/Page.xml").toPath()), "UTF-8"));
		assertTrue(Arrays.equals(GIF, Files.readAllBytes(new File(dir, "core/pkg/Page/logo.gif").toPath())));
		// An empty package is still exported as a directory.
		assertTrue(new File(dir, "core/empty").isDirectory());
		// A second exporter writes the whole repository to tmp/all.
		exporter = new NonInteractiveFileSystemExporter(new File(tmp, "all").getPath());
		exporter.setRepository(r);
		assertFalse(results(exporter.exportRepository()).containsValue("Failure"));
		assertTrue(new File(tmp, "all/core/pkg/Page/logo.gif").isFile());
		// exportFile with a null first argument writes a single file straight into the export
		// root, not under its module path.
		assertEquals(1, exporter.exportFile(null, "/core/pkg/Page").size());
		assertTrue(new File(tmp, "all/Page.xml").isFile());

		// Each binary is written to a file named by its object's path, not by its binaryName.
		// /core/empty has no binary, so no file is written for it.
		BinaryContentExporter.exportBinaries(r, Arrays.asList("/core/pkg/Page", "/core/empty"), new File(tmp, "bin").getPath());
		assertTrue(Arrays.equals(GIF, Files.readAllBytes(new File(tmp, "bin/core/pkg/Page").toPath())));
		assertFalse(new File(tmp, "bin/core/empty").exists());

		// a duplicate jar directory is a Failure: the binary's folder
		NonInteractiveJarExporter jar = new NonInteractiveJarExporter(new File(tmp, "x.jar").getPath(), null);
		jar.setRepository(r);
		assertEquals("{core.xml=Success, core/empty=Success, core/pkg=Success, core/pkg/Page=Success, core/pkg/Page.xml=Success, "
				+ "core/pkg/Page/=Failure, core/pkg/Page/logo.gif=Success}", results(jar.exportModule("/core", null)).toString());
		// The jar is read back only after it is closed.
		jar.close();
		// Entries are listed in the order written. Directory entries end with a slash, and
		// core/pkg/Page/ appears once despite its Failure item.
		assertEquals("[META-INF/MANIFEST.MF, core.xml, core/, core/empty/, core/pkg/, core/pkg/Page/, core/pkg/Page.xml, "
				+ "core/pkg/Page/logo.gif]", entries(new File(tmp, "x.jar")));
	}

	/** The module's descriptor survives, overwrites are told only for existing items (by their target path), targetDir is kept. */
	public void testJarRoundTrip() throws Exception {
		File jar = new File(tmp, "core.jar");
		// getModuleContents returns jar bytes. Its third argument is manifest text whose Type and
		// ExportedModule lines are read back below.
		write(jar, importSource("default").getModuleContents("/core", null, "Type: ModuleExport\nExportedModule: core"));
		final List<String> overwrites = new ArrayList<String>();
		// This anonymous subclass records each reported overwrite, so the test sees exactly which
		// paths were reported.
		JarImportSource source = new NonInteractiveJarImporter(jar.getPath()) {
			public void dealWithFileOverWrite(String fileName, String type) {
				overwrites.add(fileName);
			}
		};
		IRepository r = login("ws2");
		source.setRepositoryObject(r);
		assertEquals("ModuleExport", source.getImportType());
		assertEquals(Arrays.asList("core"), Arrays.asList(source.getImportableModuleNames()));
		// For this manifest of two given lines, getMetaInformation returns three items.
		assertEquals(3, source.getMetaInformation().length);
		// Items are named by jar entry, with no leading slash. Neither core.xml nor any folder
		// gives an item.
		assertEquals("{core/pkg/Page.xml=Success, core/pkg/Page/logo.gif=Success}", results(source.importModule("core")).toString());
		assertCore(r, "/core");
		// The first import into the empty ws2 overwrites nothing.
		assertEquals("[]", overwrites.toString());
		// A second import reports only Page, by its repository path. Its binary is not reported on
		// its own.
		source.importModule("core");
		assertEquals("[/core/pkg/Page]", overwrites.toString());
		source.close();

		JarImportSource jarSource = (JarImportSource) NonInteractiveImportSourceFactory.constructImportSource("jar", jar.getPath());
		r = login("ws3");
		jarSource.setRepositoryObject(r);
		r.createPackage("/other");
		// Copies the contents of the jar folder /core into /other, which was created just before.
		jarSource.importDirectory("/core", "/other");
		assertTrue(r.getInfo("/other/empty").isPackage());
		assertEquals(PAGE, r.getObject("/other/pkg/Page").getValue());
		// Only the target folder is written, so /core does not appear in ws3.
		assertFalse(r.exists("/core"));
		// Here importFile names its item with the leading slash it was passed.
		assertEquals("Success", results(jarSource.importFile("/core/pkg/Page.xml", "/file")).get("/core/pkg/Page.xml"));
		assertEquals(PAGE, r.getObject("/file/Page").getValue());
		jarSource.close();
	}

	/** A versioned object in a target folder other than the source is checked out before a jar import overwrites it. */
	public void testJarImportChecksOutVersionedTarget() throws Exception {
		File jar = new File(tmp, "core.jar");
		write(jar, importSource("default").getModuleContents("/core", null, null));
		// Registers local file access for SVN before a local repository is created.
		FSRepositoryFactory.setup();
		// Creates an SVN repository under tmp/svn and keeps its URL for svn.base.url.
		String url = SVNRepositoryFactory.createLocalRepository(new File(tmp, "svn"), true, false).toString();
		// The seeded trunk holds both other/pkg/Page and other/Page, so each is versioned before
		// the jar import.
		write(new File(tmp, "seed/trunk/other/pkg/Page.xml"), PAGE.getBytes());
		write(new File(tmp, "seed/trunk/other/Page.xml"), PAGE.getBytes());
		new SVNClientSynchronized().doImport(new File(tmp, "seed").getPath(), url, "seed", true);
		new File(base, "ws2").mkdirs();
		Properties props = new Properties();
		props.setProperty("repository.filesystem.base.path", base.getCanonicalPath());
		props.setProperty("svn.base.url", url);
		SVNFileSystemRepositoryFactory factory = new SVNFileSystemRepositoryFactory();
		factory.configure(new JavaPropertyProvider(props));
		IRepository r = factory.newInstance();
		// Indexing is disabled before login here, whereas login() disables it after.
		r.disableIndexWorkspace(true);
		r.login("admin", "admin", "ws2");
		// Loading module other puts the seeded objects into ws2, and the check below shows they
		// are not yet checked out.
		r.getModule("other");
		assertFalse(r.getInfo("/other/pkg/Page").isCheckedOut());
		JarImportSource source = new NonInteractiveJarImporter(jar.getPath());
		source.setRepositoryObject(r);
		// importDirectory overwrites /other/pkg/Page and checks it out. /other/Page is not a
		// target of this import and stays as it was.
		source.importDirectory("/core", "/other");
		assertTrue(r.getInfo("/other/pkg/Page").isCheckedOut());
		assertFalse(r.getInfo("/other/Page").isCheckedOut());
		// importFile then overwrites /other/Page, which checks it out too.
		source.importFile("/core/pkg/Page.xml", "/other");
		assertTrue(r.getInfo("/other/Page").isCheckedOut());
		source.close();
	}

	/** A root-level jar entry is imported by importFile like any other. */
	public void testJarImportFileFromRoot() throws Exception {
		File jar = new File(tmp, "core.jar");
		write(jar, importSource("default").getModuleContents("/core", null, null));
		JarImportSource source = new NonInteractiveJarImporter(jar.getPath());
		IRepository r = login("ws2");
		source.setRepositoryObject(r);
		// A root entry keeps its jar name as the item name and lands at /file/core.
		assertEquals("{core.xml=Success}", results(source.importFile("core.xml", "/file")).toString());
		assertEquals(DESCRIPTOR, r.getObject("/file/core").getValue());
		source.close();
	}

	/** A jar without a manifest has no meta information. */
	public void testJarWithoutManifest() throws Exception {
		File jar = new File(tmp, "plain.jar");
		// An empty jar written with no manifest.
		new JarOutputStream(new FileOutputStream(jar)).close();
		JarImportSource source = new NonInteractiveJarImporter(jar.getPath());
		assertEquals(0, source.getMetaInformation().length);
		source.close();
	}

	/** A release jar's modules arrive without their META-INF entries. */
	public void testReleaseRoundTrip() throws Exception {
		File release = new File(tmp, "release.jar");
		// Manifest text for a release. exportRelease then writes each listed ExportingModule, here
		// core with a null second argument.
		NonInteractiveJarExporter exporter = new NonInteractiveJarExporter(release.getPath(), "Type: Release\nReleasedModules: core=latest");
		exporter.setRepository(importSource("default"));
		exporter.exportRelease(new ExportingModule[] { new ExportingModule("core", null) });
		exporter.close();
		JarImportSource source = new NonInteractiveJarImporter(release.getPath());
		IRepository r = login("ws2");
		source.setRepositoryObject(r);
		assertEquals(Arrays.asList("core"), Arrays.asList(source.getImportableModuleNames()));
		// importRelease imports each module it lists, and success means no Failure item.
		assertFalse(results(source.importRelease()).containsValue("Failure"));
		assertCore(r, "/core");
		// No MANIFEST object appears under the imported module.
		assertFalse(r.exists("/core/MANIFEST"));
		assertFalse(new File(release.getPath() + "core.jar").exists());
	}

	/**
	 * Lists entry names in the jar's order and closes the jar before returning them.
	 */
	private static String entries(File jar) throws IOException {
		JarFile jarFile = new JarFile(jar);
		String names = Collections.list(jarFile.entries()).toString();
		jarFile.close();
		return names;
	}
}
