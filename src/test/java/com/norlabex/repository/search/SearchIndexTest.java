/*
 * Exercises the repository's search index against a file-system repository under
 * build/search-index-test. setUp writes a user file, logs in as admin and stores three XML
 * documents in packages. Each test builds the index with indexWorkspace and polls isIndexUpToDate
 * before searching, and results are compared as sorted sets of slash paths, so their order does
 * not matter. Some tests write files straight into admin's workspace, behind the repository's
 * back, and then call refreshIndex or indexPath.
 */
package com.norlabex.repository.search;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.TestCase;

import com.norlabex.common.util.SearchResult;
import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.RepositoryTestSetupHelper;
import com.norlabex.repository.TextRepositoryObject;
import com.norlabex.repository.filesystem.FileSystemRepositoryFactory;

/**
 * The search index through IRepository: building it, the six searches, keeping it current, and
 * the error paths (a corrupted index, a document that does not parse).
 */
public class SearchIndexTest extends TestCase {

	/**
	 * Paths as search results report them: put stores a path without extension, and the results
	 * carry ".xml".
	 */
	private static final String HOME = "/core/Pages/HomePage.xml", BEAN = "/core/Bean.xml", NOTE = "/ui/Note.xml";

	/**
	 * Absolute, so the base path handed to the factory and the File checks on base name the same
	 * directory.
	 */
	private final File base = new File("build/search-index-test").getAbsoluteFile();
	private IRepository repository;

	protected void setUp() throws Exception {
		// Removes what an earlier run left behind, so testBuild can expect no index at the start.
		RepositoryTestSetupHelper.deleteDirectory(base.getPath());
		new File(base, "admin").mkdirs();
		// login() authenticates admin against this user file, and admin's documents live in the
		// "admin" directory made just above.
		write("users.dat", "admin,admin,Administrator\n");
		// The field is static, so tearDown sets it back to 1000 for any later tests in the same
		// JVM.
		BatchIndexer.SLEEP_TIME = 100;
		repository = login();
		repository.createPackage("/core");
		repository.createPackage("/core/Pages");
		repository.createPackage("/ui");
		// HomePage supplies the "Hello World" title, the "required" transaction behaviour, an
		// import of com.acme.Foo and the script words "greeting bonjour" used by the searches.
		put("/core/Pages/HomePage", "<?xml version=\"1.0\"?>\n<!DOCTYPE Flow SYSTEM \"Flow.dtd\">\n"
				+ "<Flow title=\"Hello World\" transactionBehaviour=\"required\"><ImportDeclaration>"
				+ "<PackageName name=\"com\"/><PackageName name=\"acme\"/><PackageEntryReference name=\"Foo\"/>"
				+ "</ImportDeclaration><Script><![CDATA[greeting bonjour]]></Script></Flow>");
		// Bean declares an external DTD that indexing is expected not to load, plus a Java class,
		// an import of package org and the word "world".
		put("/core/Bean", "<!DOCTYPE Bean PUBLIC \"-//ACME//Bean//EN\" \"http://127.0.0.1:1/Bean.dtd\">\n"
				+ "<Bean><JavaBeanObjectDescriptor className=\"com.acme.MyBean\"/><PackageEntry/>"
				+ "<ImportPackageDeclaration><PackageName name=\"org\"/></ImportPackageDeclaration>"
				+ "<Prop value=\"world peace\"/></Bean>");
		// Note matches "world" but lives under /ui, so searches based at /core leave it out.
		put("/ui/Note", "<Note text=\"world map\"/>");
	}

	protected void tearDown() throws Exception {
		repository.logout();
		BatchIndexer.SLEEP_TIME = 1000;
		RepositoryTestSetupHelper.deleteDirectory(base.getPath());
	}

	public void testBuild() throws Exception {
		assertFalse(repository.hasIndex());
		repository.indexWorkspace();
		waitForIndex();
		// The index directory is named ".index_" followed by the user name.
		assertTrue(new File(base, ".index_admin").isDirectory());
		assertTrue(repository.hasIndex());
		assertFalse(repository.isIndexCorrupted());
		assertFalse(repository.doesIndexRequireUpgrade());
	}

	/** Several words and a base path, name case, wildcard case (the base path and fields keep theirs), an external DTD not loaded. */
	public void testSearches() throws Exception {
		build();
		assertEquals(set(HOME), paths(repository.searchForText("hello", "/", false)));
		// Several words match a document holding any one of them: HOME through its title, BEAN
		// through "world peace", NOTE through "world map".
		assertEquals(set(HOME, BEAN, NOTE), paths(repository.searchForText("hello world", "/", false)));
		// A mixed-case wildcard still matches "Hello", and the /core/Pages base path is kept as
		// written.
		assertEquals(set(HOME), paths(repository.searchForText("HeL*", "/core/Pages", false)));
		assertEquals(set(HOME, BEAN), paths(repository.searchForText("hello world", "/core", false)));
		// With the last flag true, the query names fields: "bonjour" in the script contents and a
		// type starting with "Fl".
		assertEquals(set(HOME), paths(repository.searchForText("contents:bonjour AND type:Fl*", "/", true)));
		assertEquals(set(HOME), paths(repository.searchForName("HomeP")));
		assertEquals(set(HOME), paths(repository.searchForType("Flow", "/")));
		// Types are given as one comma-separated string, and /core keeps NOTE out.
		assertEquals(set(HOME, BEAN), paths(repository.searchForTypes("Flow,Bean", "/core")));
		assertEquals(set(BEAN, NOTE), paths(repository.searchForTextInTypes("world", Arrays.asList("Bean", "Unknown"))));
		assertEquals(set(HOME), paths(repository.searchImports("/com/acme/Foo")));
		// An import path ending in "/" matches any import under that package.
		assertEquals(set(BEAN), paths(repository.searchImports("/org/")));

		// The lower-case name finds "HomePage", so name search ignores case.
		SearchResult home = repository.searchForName("homepage").get(0);
		assertEquals("HomePage", home.getName());
		assertEquals("Flow", home.getType());
		assertTrue(home.isInnerType());
		assertEquals("required", home.getTransactionBehaviour());
		SearchResult bean = repository.searchForName("Bean").get(0);
		assertEquals("Bean", bean.getType());
		assertFalse(bean.isInnerType());
		assertEquals("com.acme.MyBean", bean.getJavaClass());
	}

	/** putObject, move, copy, delete, refreshIndex; indexPath reindexes its path, keeps the rest. */
	public void testKeepingCurrent() throws Exception {
		build();
		// "zebra" appears in no other document, so assertZebra shows exactly where the index
		// places this one.
		put("/core/Other", "<Flow label=\"zebra\"/>");
		assertZebra(set("/core/Other.xml"));
		repository.move("/core/Other", "/ui/Moved");
		assertZebra(set("/ui/Moved.xml"));
		repository.copy("/ui/Moved", "/core/Copied");
		assertZebra(set("/ui/Moved.xml", "/core/Copied.xml"));
		repository.delete("/ui/Moved");
		assertZebra(set("/core/Copied.xml"));
		// Overwrites the file directly, so the index still holds "zebra" until refreshIndex
		// rereads the file.
		write("admin/core/Copied.xml", "<Flow label=\"yak\"/>");
		repository.refreshIndex("/core/Copied.xml");
		assertZebra(set());

		// A file the index has never seen; only the indexPath of /core below adds it.
		write("admin/core/Fresh.xml", "<Flow label=\"yak\"/>");
		repository.indexPath("/core");
		waitForIndex();
		assertEquals(set("/core/Copied.xml", "/core/Fresh.xml"), paths(repository.searchForText("yak", "/", false)));
		// Reindexing /core must leave /ui untouched and must not duplicate HomePage, so "hello"
		// still gives one hit.
		assertEquals(set(NOTE), paths(repository.searchForName("note")));
		assertEquals(1, repository.searchForText("hello", "/", false).size());
	}

	/** Refreshing a folder keeps a sibling whose name starts with the folder's name. */
	public void testRefreshFolder() throws Exception {
		// "/core/PagesIndex" begins with "/core/Pages", so a refresh that matched by plain prefix
		// would drop it.
		put("/core/PagesIndex", "<Flow label=\"zebra\"/>");
		build();
		repository.refreshIndex("/core/Pages");
		assertZebra(set("/core/PagesIndex.xml"));
	}

	/** A lock left on the index marks it corrupted: updates are skipped until indexWorkspace rebuilds it. */
	public void testCorruptedIndex() throws Exception {
		build();
		// Logs out before creating write.lock, so the next login finds a lock that no open writer
		// holds; createNewFile returns true only if no lock was there.
		repository.logout();
		assertTrue(new File(base, ".index_admin/write.lock").createNewFile());
		repository = login();
		assertTrue(repository.isIndexCorrupted());
		// While the index is corrupted, this update is skipped, so "zebra" is not found.
		put("/core/Other", "<Flow label=\"zebra\"/>");
		assertZebra(set());
		// Rebuilding picks up the document put while the index was corrupted and clears the
		// corrupted state.
		repository.indexWorkspace();
		assertZebra(set("/core/Other.xml"));
		assertFalse(repository.isIndexCorrupted());
	}

	/** Outside batch mode one operation keeps using the writer it opened. */
	public void testIndexerOutsideBatch() throws Exception {
		// Drives the indexer directly, without a repository, on the same base path and user.
		LuceneIndexer indexer = new LuceneIndexer(base.getPath(), "admin", new FullContentDocumentCreator(base.getPath(), "admin"));
		indexer.indexWorkspace();
		indexer.updateFile("/core", true);
		assertEquals(set(HOME, BEAN, NOTE), paths(indexer.search("world", "/", SearchConstants.TEXT_SEARCH, false)));
		assertFalse(indexer.isCorrupted());
	}

	public void testUnparsableDocument() throws Exception {
		// The Flow element is never closed, so the document does not parse.
		put("/ui/Broken", "<Flow label=\"unclosed\">");
		build();
		// An unparsable document is still indexed, under the type "Corrupted", but its text is not
		// searchable and the index itself stays sound.
		assertEquals(set("/ui/Broken.xml"), paths(repository.searchForType("Corrupted", "/")));
		assertEquals(set(), paths(repository.searchForText("unclosed", "/", false)));
		assertFalse(repository.isIndexCorrupted());
	}

	/**
	 * Each call builds a new repository instance on base through the factory, so state the
	 * repository holds in memory starts fresh.
	 */
	private IRepository login() throws Exception {
		Properties props = new Properties();
		props.setProperty("repository.filesystem.base.path", base.getPath());
		FileSystemRepositoryFactory factory = new FileSystemRepositoryFactory();
		factory.configure(new JavaPropertyProvider(props));
		IRepository r = factory.newInstance();
		r.login("admin", "admin");
		return r;
	}

	private void build() throws Exception {
		repository.indexWorkspace();
		waitForIndex();
	}

	private void waitForIndex() throws Exception {
		// Up to 300 polls 100 ms apart, about 30 seconds; the assertion after the loop fails the
		// test if the index is still behind.
		for (int i = 0; i < 300 && !repository.isIndexUpToDate(); i++) {
			Thread.sleep(100);
		}
		assertTrue(repository.isIndexUpToDate());
	}

	private void assertZebra(Set<String> expected) throws Exception {
		waitForIndex();
		assertEquals(expected, paths(repository.searchForText("zebra", "/", false)));
	}

	private void put(String path, String xml) throws Exception {
		// The object's name is the last path segment, for example "HomePage" from
		// "/core/Pages/HomePage".
		repository.putObject(path, new TextRepositoryObject(path.substring(path.lastIndexOf('/') + 1), "", "xml", xml));
	}

	/**
	 * The name is relative to base, so "admin/core/Copied.xml" lands in admin's workspace without
	 * the repository knowing.
	 */
	private void write(String name, String text) throws Exception {
		Writer w = new FileWriter(new File(base, name));
		w.write(text);
		w.close();
	}

	private static Set<String> paths(List<SearchResult> results) {
		Set<String> paths = new TreeSet<String>();
		for (SearchResult r : results) {
			paths.add(r.getPath().getSlashPath());
		}
		return paths;
	}

	private static Set<String> set(String... paths) {
		return new TreeSet<String>(Arrays.asList(paths));
	}
}
