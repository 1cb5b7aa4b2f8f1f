/*
 * Builds file-system repositories for tests. getRepository can wipe the directory first, then
 * configures a factory from properties and logs in with fixed test credentials before returning
 * the repository. Unless setRepositoryFactory has installed another factory, it uses an anonymous
 * FileSystemRepositoryFactory that skips the security-file check, gives a testing security helper
 * fixed user data, and makes repositories whose indexer is a MockIndexer. Setting the system
 * property repository.writeable.test.path switches to a layered repository, whose files are
 * wrapped as LayeredFile with that path as the writeable root.
 */
package com.norlabex.repository.filesystem;

import com.norlabex.common.util.SearchResult;
import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryFactory;
import com.norlabex.repository.RepositoryTestSetupHelper;
import com.norlabex.repository.search.GTRepositoryIndexException;
import com.norlabex.repository.search.IIndexer;
import com.norlabex.repository.security.IRepositorySecurityHelper;
import com.norlabex.repository.security.RepositorySecurityHelperForTesting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FileSystemRepositoryTestSetup extends RepositoryTestSetupHelper 
{
	private static IRepositoryFactory repositoryFactory;

	/**
	 * Uses the default test path, no filters and no version-control properties, and deletes any
	 * earlier contents.
	 */
	public static IRepository getRepository() throws GTRepositoryException
	{
		String path = getRepositoryPath();
		return getRepository(path, null, true, null);
	}
	protected static String getRepositoryPath() {
		return System.getProperty("repository.test.path", "build/fs-repository");
	}
	
	private static class LayeredFileSystemRepository extends FileSystemRepository {
		
		/**
		 * Both factory methods go through IFile: a child comes from its parent's getIFile, and a
		 * plain File is wrapped in a LayeredFile tied to m_root, the writeable root.
		 */
		final static class LayeredFileCreator implements IFileCreator {

			private final File m_root;
			public LayeredFileCreator(File root) {
				m_root = root;
			}
			/**
			 * @see IFileCreator#createFile(IFile, java.lang.String)
			 */
			@Override
			public IFile createFile(IFile parent, String childRelativePath) {
				return parent.getIFile(childRelativePath);
			}
			
			@Override
			public IFile createFile(File file) {
				return new LayeredFile(file,m_root);
			}

		};
		
		LayeredFileSystemRepository(File base, String[] filters, IRepositorySecurityHelper securityHelper, File writeableRoot) {
			super(base, filters, securityHelper, null, new LayeredFileCreator(writeableRoot));
		}
	};

	public static IRepository getRepository(final String repositoryPath, final String[] filterStrings, boolean delete, final Properties versionControlProperties) throws GTRepositoryException
	{
		if(delete) {
			deleteDirectory(repositoryPath);
		}
		IRepositoryFactory factory = null;
		// A factory stored with setRepositoryFactory is used as given, so its own configure checks
		// apply. Otherwise a new anonymous factory is built on each call and is not stored.
		if (repositoryFactory == null)
		{
			factory = new FileSystemRepositoryFactory()
			{
				@Override
				public void createRepositorySecurityHelper()
				{
					// The helper is given this text directly, together with a path under the
					// repository directory; the text is passed as it stands.
					String content = "admin,admin,admin,admin\ndefault,,default,default\ntest,test,," ;
					securityHelper =
						new RepositorySecurityHelperForTesting(repositoryPath+"/"+SECURITY_FILENAME,
																											content);
				}
				
				// Skipped so that configure succeeds in a fresh directory with no security file;
				// configure calls this before createRepositorySecurityHelper.
				@Override
				public void verifySecurityFileExists()
					throws GTRepositoryException {
					//Override to do nothing because we don't want to verify
					//it exists!
				}
				
				@Override
				public IRepository newInstance() {
					// Read on each newInstance call, so the property can differ between
					// repositories.
					final String writeableBasePath = System.getProperty("repository.writeable.test.path");
					if (writeableBasePath == null) {
						return new FileSystemRepository(base, filters, securityHelper) {
							@Override
							IIndexer createIndexer(String workspace) {
								// Both branches replace createIndexer, so every repository gets a
								// MockIndexer, whose methods do nothing or return empty lists or
								// false.
								return new MockIndexer();
							}
						};
					} else {
						return new LayeredFileSystemRepository(base, filters, securityHelper, new File(writeableBasePath)) {
							@Override
							IIndexer createIndexer(String workspace) {
								return new MockIndexer();
							}									
						};
					}
				}
			};
		}
		else
		{
			factory = repositoryFactory;
		}
		if (factory == null)
			{
				throw new GTRepositoryException("Failed to instantiate FileSystemRepositoryFactory");
			}
		Properties props = new Properties();
		props.setProperty(FileSystemRepositoryFactory.PARAMETER_BASE_PATH, repositoryPath);
		// encodeFilterArray gives an empty string when there are no filters, and the factory's
		// parser turns that back into null.
		props.setProperty("repository.filesystem.filters",encodeFilterArray(filterStrings));
		if (versionControlProperties != null) {
			// Added last, so version-control entries override the base path or filters if they use
			// the same keys.
			props.putAll(versionControlProperties);
		}
		factory.configure(new JavaPropertyProvider(props));
		IRepository repository = factory.newInstance();
		// Logs in before returning, so callers need not log in themselves.
		repository.login("admin","admin","default");

		return repository;
	}
	
	static class MockIndexer implements IIndexer {
		/**
		 * @see IIndexer#addNewFileToIndex(java.lang.String, boolean)
		 */
		@Override
		public void addNewFileToIndex(String filePath,
				boolean recursiveUpdate) throws GTRepositoryException {
			// No operation
		}
		/**
		 * @see IIndexer#deleteFile(java.lang.String, boolean)
		 */
		@Override
		public void deleteFile(String filePath, boolean recursiveUpdate)
				throws GTRepositoryException {
			// No operation
		}
		/**
		 * @see IIndexer#hasIndex()
		 */
		@Override
		public boolean hasIndex() {
			return false;
		}
		
		@Override
		public boolean isCorrupted() {
			return false;
		}
		/**
		 * @see IIndexer#indexWorkspace()
		 */
		@Override
		public void indexWorkspace() throws GTRepositoryException {
		}
		
		@Override
		public List<SearchResult> searchForTextInTypes(String searchText,List<String> types)
				throws GTRepositoryException {
			return new ArrayList<SearchResult>();
		}
		/**
		 * @see IIndexer#search(java.lang.String, java.lang.String, int, boolean)
		 */
		@Override
		public List search(String searchValue, String baseLocation,
			int searchType, boolean advancedTextSearch)
			throws GTRepositoryException {
			return new ArrayList();
		}
		/**
		 * @see IIndexer#updateFile(java.lang.String, boolean)
		 */
		@Override
		public void updateFile(String filePath, boolean recursiveUpdate)
				throws GTRepositoryException {
			// No operation
		}
		/**
		 * @see IIndexer#indexModule(java.lang.String)
		 */
		@Override
		public void indexModule(String moduleName) throws GTRepositoryException {
			// No operation
		}
		/**
		 * @see IIndexer#finishedBatchIndexing()
		 */
		@Override
		public void finishedBatchIndexing() throws GTRepositoryException {
			// No operation
		}
		/**
		 * @see IIndexer#isIndexUpToDate()
		 */
		@Override
		public boolean isIndexUpToDate() {
			return false;
		}
		/**
		 * @see IIndexer#prepareForBatchIndexing()
		 */
		@Override
		public void prepareForBatchIndexing() throws GTRepositoryException {
			// No operation
		}
		/**
		 * @see IIndexer#shutdown()
		 */
		@Override
		public void shutdown() {
			
		}
		/**
		 * @see IIndexer#requiresUpgrade()
		 */
		@Override
		public boolean requiresUpgrade() {
			return false;
		}
		/**
		 * @see IIndexer#indexPath(String)
		 */
		@Override
		public void indexPath(String path) throws GTRepositoryIndexException {
		}
	};
	protected static String encodeFilterArray(String[] filters)
	{
		if(filters == null)
		{
			return "";
		}
		if(filters.length == 0)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(filters[0]);
		// Joins the filters with commas, so {"a","b"} gives "a,b"; a single filter is returned as
		// it is.
		for(int i = 1; i < filters.length; i++)
		{
			sb.append(",").append(filters[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Replaces the default anonymous factory in later getRepository calls; passing null brings the
	 * default back.
	 */
	public static void setRepositoryFactory(IRepositoryFactory factory) {
		repositoryFactory = factory;
	}
}
