package com.norlabex.repository.filesystem;

import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.repository.RepositoryEncoding;
import com.norlabex.common.repository.VersionControlNotificationListener;
import com.norlabex.common.session.gtx.IVersionControlChange;
import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.common.util.SearchResult;
import com.norlabex.common.util.StringUtils;
import com.norlabex.common.util.logging.ShipsLog;
import com.norlabex.repository.AccessViolationException;
import com.norlabex.repository.BinaryProperty;
import com.norlabex.repository.BinaryRepositoryObject;
import com.norlabex.repository.DateProperty;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryActionMonitor;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.InvalidNameException;
import com.norlabex.repository.ItemExistsException;
import com.norlabex.repository.ModuleRepositoryObject;
import com.norlabex.repository.NotLoggedInException;
import com.norlabex.repository.NullRepositoryActionMonitor;
import com.norlabex.repository.PackageRepositoryObject;
import com.norlabex.repository.PathInvalidException;
import com.norlabex.repository.PathNotFoundException;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.TextProperty;
import com.norlabex.repository.TextRepositoryObject;
import com.norlabex.repository.VersionControlPromptListener;
import com.norlabex.repository.exporting.AbstractExportDestination;
import com.norlabex.repository.exporting.NonInteractiveJarExporter;
import com.norlabex.repository.search.BatchIndexer;
import com.norlabex.repository.search.FullContentDocumentCreator;
import com.norlabex.repository.search.IIndexDocumentCreator;
import com.norlabex.repository.search.IIndexer;
import com.norlabex.repository.search.LuceneIndexer;
import com.norlabex.repository.search.SearchConstants;
import com.norlabex.repository.security.IRepositorySecurityHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.tigris.subversion.javahl.ConflictResult;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * FileSystemRepository implements IRepository on top of the local file system.
 *
 * A filename with the extension .xml that is in the same directory as a 
 * folder with the same name without an extension, implies that the xml file is 
 * a type and the folder is a package that contains the supertypes of the type.
 * Therefore all the supertypes of a type may by defined in its package folder.
 * 
 */
public class FileSystemRepository implements IRepository
{
    /**
     * base is the base directory of this repository.
     */
    private final IFile base;

    /**
     * workspace is the directory containing the user's workspace
     */
    protected IFile workspace;

    /**
     * filters is a String[] of allowed filters.
     */
    private final String[] filters;

    /** binaryNameMap is a Map of binary names for each path.
     */
    private final Map<String, String> binaryNameMap;

    /** username is the currently logged in user. */
    private String username;

    /**
     * DEFAULT_WORKSPACE is the workspace that is created with the repository
     */
    private static final String DEFAULT_WORKSPACE = "default";

    /**
     * ADMIN_USER is the name of the user who can perform user administration operations
     */
    private static final String ADMIN_USER = "admin";
    
    /**
     * PROPERTIES_FILENAME is the name of the properties file for packages.
     */	
    private static final String PROPERTIES_FILENAME = ".properties";

    private static final String BINARY_NAME = "binaryName";

    private static final String BINARY_CONTENT = "binaryContent";
    
    private static final String LAST_MODIFIED = "lastModified";

	/** securityHelper is a IRepositorySecurityHelper. */
    private final IRepositorySecurityHelper securityHelper;

    /** versionControlProvider is the provider of version control for this repository. */
    protected IVersionControlProvider versionControlProvider;

    /** configuredVersionControlProvider is the provider given at construction; each login tries it again. */
    private final IVersionControlProvider configuredVersionControlProvider;

    /** serverAvailable indicates whether the version control server is available. */
    private boolean serverAvailable;

    /** fileCreator is used to create IFile instances. */
	private final IFileCreator fileCreator;

    /** connectionFailReason holds a reason why the connection failed */
    private String connectionFailReason;
    
    /** indexer is the indexer used to reindex the repository */
    IIndexer indexer;

    /** indexDocumentCreator is used to create an IIndexDocumentCreator instance. */
    private IIndexDocumentCreator indexDocumentCreator;
    
    /** disableIndexWorkspace is true if this repository should not be indexed
     */
    private boolean disableIndexWorkspace = false;
    
    /**
     * factory is a SAXParserFactory.
     */
    
    private static SAXParserFactory factory;
	
    /**
     * saxParser is a SAXParser.
     */
    
    private static SAXParser saxParser;
	
    /**
     * handler is a DefaultHandler.
     */
    
    private static DefaultHandler handler;
    
    /**
     * Create a new FileSystemRepository instance.
     * @param base is the base directory to create the repository from.
     * @param filters is a String[] of filters that prevent some files from
     * being visible.
     */
    FileSystemRepository(File base, String[] filters, IRepositorySecurityHelper securityHelper)
    {
    	this(base, filters, securityHelper, null);
    }
    
    FileSystemRepository(File base, String[] filters, IRepositorySecurityHelper securityHelper,
            IVersionControlProvider versionControlProvider)
    {
    	this(base, filters, securityHelper, versionControlProvider, new IFileCreator()
    	{
			public IFile createFile(IFile parent, String childFileName) {
				return new SimpleFile(parent, childFileName);
			}
			
			public IFile createFile(File file) {
				return new SimpleFile(file);
			}
    	});
    }
    
    FileSystemRepository(File base, String[] filters, IRepositorySecurityHelper securityHelper,
            IVersionControlProvider versionControlProvider, IFileCreator fileCreator)
    {
    	this(base, filters, securityHelper, versionControlProvider, fileCreator, null);
    }
    
    FileSystemRepository(File base, String[] filters, IRepositorySecurityHelper securityHelper,
            IVersionControlProvider versionControlProvider, IFileCreator fileCreator, IIndexDocumentCreator indexDocumentCreator)
    {
    	this.fileCreator = fileCreator;
    	this.base = fileCreator.createFile(base);
        this.filters = filters;
        binaryNameMap = new HashMap<String, String>();
        this.securityHelper = securityHelper;
        if (versionControlProvider == null)
        {
            this.versionControlProvider = new NullVersionControlProvider();
        }
        else
        {
            this.versionControlProvider = versionControlProvider;
        }
        configuredVersionControlProvider = this.versionControlProvider;

        // create the default workspace if necessary
        IFile defaultWorkspace = fileCreator.createFile(this.base, DEFAULT_WORKSPACE);
        if (!defaultWorkspace.exists())
        {
            defaultWorkspace.mkdirs();
        }
        this.indexDocumentCreator = indexDocumentCreator;
    }

    /**
     * A path exists if it names a type (an .xml file or a single file sharing the name in the
     * parent) or a package directory. Lookup failures count as "not found" rather than
     * propagating.
     */
    public boolean exists(String path) throws GTRepositoryException
    {
        checkState();
        validatePath(path);

        IFile found = null;
        try
        {
            // try a type-style lookup
            found = findObject(path);

            if (found == null)
            {
                // try a package-style lookup
                found = getDirectory(path);
            }
        }
        catch (GTRepositoryException ex)
        {
            // not found
        }

        return found != null;
    }

    public Set<String> getCapabilities() throws GTRepositoryException
    {
        Set<String> capabilities = new HashSet<String>();
        capabilities.add("repository.refreshable");
        if (!(versionControlProvider instanceof NullVersionControlProvider))
        {
            capabilities.add("repository.versioning");
        }
        capabilities.add("repository.index.search.support");
        return capabilities;
    }

	/**
	 * Only the admin user may create workspaces. The name must not contain a ".." segment, so the
	 * workspace stays under base.
	 */
	public void createUserspace(String name) throws GTRepositoryException
	{
        checkIsAdminUser();
        checkNoParentReference(name);
        
        IFile file = createFile(base, name);
        if (file.exists())
        	throw new GTRepositoryException("Workspace already exists: " + name);
        
        if (!file.mkdirs())
        {
            throw new GTRepositoryException("Error creating workspace: " + name);
        }
        // On success the new workspace also becomes the current one.
        workspace = file;
	}
	
	private IFile createFile(IFile base, String name)
	{
		return fileCreator.createFile(base, name);
	}

	private void checkIsAdminUser() throws GTRepositoryException
	{
		if(!ADMIN_USER.equals(username))
        	throw new AccessViolationException("This operation is only available to the admin user.");
	}

    public List<String> getModules() throws GTRepositoryException
	{
		return versionControlProvider.getModules();
	}
	
	public void getModule(String name) throws GTRepositoryException {
		versionControlProvider.getModule(name, workspace);
	}

	public void getModule(String name, String label)
			throws GTRepositoryException {
		versionControlProvider.getModule(name, label, workspace);
	}

	public void login(String username, String password)
			throws GTRepositoryException {
		login(username, password, new NullRepositoryActionMonitor());
	}

	public void login(String username, String password,
			IRepositoryActionMonitor monitor) throws GTRepositoryException {
		login(username, password, username,  monitor);
	}

	public void login(String username, String password, String workspace)
			throws GTRepositoryException {
		login(username, password, workspace, new NullRepositoryActionMonitor());
	}

	/**
	 * Must match the number of monitor.currentStage calls in the four-argument login (stages 1 to
	 * 4).
	 */
	public int getNumStagesInLogin() {
		return 4;
	}
	
	/**
	 * The username is stored only after the password check; a failed check clears it, so
	 * checkIsAdminUser never sees a name that did not authenticate.
	 */
	public void login(String username, String password, String workspace,
			IRepositoryActionMonitor monitor) throws GTRepositoryException {
        monitor.currentStage(1, "Validating login");
		if (!securityHelper.validLogin(username, password.toCharArray()))
		{
			this.username = null;
			throw new GTRepositoryException("Failed to authenticate, username or password is incorrect");
		}
        this.username = username;
        
        monitor.currentStage(2, "Checking workspace exists");
        // The workspace name comes from the caller, so ".." segments are rejected before it is
        // resolved against base.
        checkNoParentReference(workspace);
        IFile file = createFile(base, workspace);
        if (!file.exists())
            throw new GTRepositoryException("Login failed workspace doesn't exist: " + workspace);
        this.workspace = file;
        
        // The indexer is only created when indexing is not disabled. When disabled it keeps its
        // previous value, possibly null, and search methods that call indexer directly would fail.
        if (!disableIndexWorkspace)
        {
            indexer = createIndexer(workspace);
        }

        monitor.currentStage(3, "Checking server availability");
		// If the version control server cannot be reached, login still succeeds. The provider is
		// swapped for a NullVersionControlProvider until the next login, and the reason is
		// kept for getServerConnectionFailReason.
		versionControlProvider = configuredVersionControlProvider;
		try {
			versionControlProvider.checkServerConnectionAvailable();
			serverAvailable = true;
			
	        // Stage 4 is only reported when the server check passed, so a monitor may see the
	        // login finish after stage 3.
	        monitor.currentStage(4, "Init VC for workspace");
			versionControlProvider.initialiseWorkspace(this.workspace);
			
		} catch (GTRepositoryException e) {
			// server wasn't accessible
			serverAvailable = false;
			connectionFailReason = e.getMessage();
			// OK, just set the repository up as a filesystem one instead of a versioning one
			versionControlProvider = new NullVersionControlProvider();
		}
	}

	/**
	 * Without a document creator given at construction, each indexer gets one built for its own
	 * workspace.
	 */
	IIndexer createIndexer(String workspace)
   {
      IIndexDocumentCreator creator = indexDocumentCreator;
      if (creator == null)
      {
         creator = new FullContentDocumentCreator(base.getAbsolutePath(), workspace);
      }
      IIndexer indexer = new LuceneIndexer(base.getAbsolutePath(), workspace, creator);
      return new BatchIndexer(indexer);
   }
	
	public boolean isVersionControlRepositoryAvailable()
	{
		return serverAvailable;
	}
	
	/**
	 * Returns "" rather than null when no connection failure has been recorded.
	 */
	public String getServerConnectionFailReason()
	{
		if (connectionFailReason == null)
			return "";
		else
			return connectionFailReason;
	}

	/**
	 * Clearing workspace is what makes checkState reject later calls. The indexer field itself is
	 * not cleared after shutdown.
	 */
	public void logout() throws GTRepositoryException {
        workspace = null;
        username = null;
        if (indexer != null)
        {
            indexer.shutdown();
        }
	}
      
    public List<RepositoryEntry> getFullListing() throws GTRepositoryException
    {
        return getListing("/");
    }

    /**
     * A missing directory yields an empty list rather than an error.
     */
    public List<RepositoryEntry> getListing(String path)
        throws GTRepositoryException
    {

        checkState();
        validatePath(path);

        IFile dir = null;
        try
        {
            dir = getDirectory(path);
        }
        catch (GTRepositoryException e)
        {
            return new ArrayList<RepositoryEntry>();
        }

        IFile[] files = dir.listFiles();
        List<RepositoryEntry> result = new ArrayList<RepositoryEntry>();

        for (int i = 0; i < files.length; i++)
        {
            IFile directoryEntry = files[i];

            // Hidden names, "CVS" and paths rejected by the filters are skipped first. Only
            // packages and .xml types are then listed, so binaries and .properties files never
            // appear here.
            if (passesFilters(filters, path, directoryEntry.getName()))
            {
                if (isPackage(directoryEntry) || isType(directoryEntry))
                {
                    RepositoryEntry entry = createRepositoryEntry(directoryEntry);
                    result.add(entry);
                }
            }
        }

        return result;

    }

    public List getListing(String path, String label)
        throws GTRepositoryException {
    	throw new GTRepositoryException("Not supported");
	}


    /**
     * A package cannot be created where a type of the same name exists, since an .xml file next to
     * a folder of the same name marks that folder as the type's inner types.
     */
    public void createPackage(String path) throws GTRepositoryException
    {
        checkState();
        validatePath(path);
        
        // Look for a type that accepts name e.g. a xml file
        IFile typeFile = createFile(workspace, path + ".xml");
        if (typeFile.exists())
        	throw new ItemExistsException("Error cannot overwrite an object");
        	
        IFile file = createFile(workspace, path);
		if (file.exists())
			throw new ItemExistsException("Package already exists");
		
		if (!file.mkdirs())
		{
			throw new GTRepositoryException("Error creating package");
		}
    }

    public RepositoryEntry getInfo(String path) throws GTRepositoryException
    {
    	checkState();
    	validatePath(path);
    	
        return createRepositoryEntry(getFile(path));
    }

    public RepositoryEntry getRecursiveInfo(String path) throws GTRepositoryException
    {
        checkState();
    	validatePath(path);
        
        return createRecursiveRepositoryEntry(getFile(path));
    }

    /**
     * Types are returned as objects. Otherwise the path must be a directory, and any failure to
     * find one surfaces as GTRepositoryException from getDirectory.
     */
    public IRepositoryObject getObject(String path)
        throws GTRepositoryException
    {
        checkState();
        validatePath(path);

        IRepositoryObject object = null;
        IFile file = findObject(path);

        if (file != null)
            object = createObjectForFile(file);
        else
        {
            IFile dir = getDirectory(path);

            List<IFile> fileslist = new LinkedList<IFile>();

            IFile[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                fileslist.add(files[i]);
            }

            // A directory directly under the workspace root (e.g. "/m") is a module. Its "content"
            // property comes from the module's .properties file and defaults to "".
            boolean isModule = isModule(path);
            if (isModule)
            {
                Properties props = loadProperties(path);
                String content = props.getProperty("content");
                if (content == null)
                {
                    content = "";
                }
                object =
                    createModuleObject(getObjectName(dir), content, fileslist);
            }
            else
                object = createPackageObject(getObjectName(dir), fileslist);

        }

        return object;
    }

    /**
     * True only for paths with exactly one slash at index 0, e.g. "/mod" but not "/mod/pkg" or
     * "mod".
     */
    private boolean isModule(String path)
    {
        return path.lastIndexOf('/') == 0;
    }
    
    /**
     * Only binary extensions from isBinary and "xml" are accepted. Anything else found by
     * findObject raises an error.
     */
    private IRepositoryObject createObjectForFile(IFile file) throws GTRepositoryException
    {
        IRepositoryObject object = null;
        
        String extension = getObjectExtension(file);
        if (isBinary(extension))
        {
            byte[] contents = readFile(file);
            object = createBinaryObject(getObjectName(file), contents, extension);
        }
        else if (isXML(extension))
        {
            object = createTextObject(getObjectName(file), file, extension, true);
        }
        else
        {
            throw new GTRepositoryException("Invalid file extension : " + extension);
        }
        
        return object;
    }

    /**
     * Same dispatch as the single-argument overload, but uses the given bytes (e.g. a past
     * version's content) instead of the file on disk.
     */
    private IRepositoryObject createObjectForFile(IFile file, byte[] contents) throws GTRepositoryException
    {
    	IRepositoryObject object = null;

    	String extension = getObjectExtension(file);
    	if (isBinary(extension))
    	{
    		object = createBinaryObject(getObjectName(file), contents, extension);
    	}
    	else if (isXML(extension))
    	{
    		object = createTextObject(getObjectName(file), contents, extension, true);
    	}
    	else
    	{
    		throw new GTRepositoryException("Invalid file extension : " + extension);
    	}

    	return object;
    }

    private boolean isXML(String extension)
    {
        return extension.equalsIgnoreCase("xml");
    }

    /**
     * Looks first for path + ".xml". Otherwise it takes the first entry in the parent directory
     * whose name before the first '.' equals the object name. For "/p/logo" this could match
     * "logo.png". Returns null when nothing exists.
     */
    private IFile findObject(String path)
    {
	    // look for a 'File' object of path
	    IFile file = createFile(workspace, path + ".xml");
        if (!file.exists())
        {
			String objectParentPath = getParent(path);
		    // getParent returns "/" for a path without a slash. Then the name starts at index 2,
		    // so a slashless path loses its first character.
		    String objectName = path.substring(objectParentPath.length() + 1);
		
		    // look for a single matching file in the parent directory
		    IFile parent = createFile(workspace, objectParentPath);
		    String[] names = parent.list();
		
		    if (names != null)
		    {
				for (int i = 0; i < names.length; i++)
				{
				    String name = names[i];
				    
				    // Entries without a '.' are directories or extensionless files and are never
				    // matched here.
				    if (name.indexOf('.') != -1)
				    {
						// A real file with extension
						String fileName = name.substring(0, name.indexOf('.'));
						if (fileName.equals(objectName))
						{
						    file = createFile(workspace, objectParentPath.concat("/").concat(name));
						    break;
						}
				    }
				}
			}
			if (!file.exists())
	            file = null;
        }
		
        return file;
    }

    /**
     * For "/a/b" returns "/a". For a path without any slash returns "/". For "/a" returns ""
     * because the slash is at index 0.
     */
    private String getParent(String path)
    {
        int pos = path.lastIndexOf('/');
        String parent;
        if( pos == -1 )
            parent = "/";                                                    
        else
            parent = path.substring(0, pos);
        
        return parent;
    }
    
    /**
     * Gets the object at the given path with the content it had at the given version.
     */
    public IRepositoryObject getObjectAtVersion(String path, String versionName) throws GTRepositoryException
    {
    	IFile localFileVersion = getFileForPath(path);
    	byte[] versionedFileContent = versionControlProvider.getFileContentAtVersion(localFileVersion, versionName);
    	return createObjectForFile(localFileVersion, versionedFileContent);
    }


	/**
	 * Only an empty, null or "latest" version is accepted, and it is treated as the current
	 * object.
	 */
	public IRepositoryObject getObject(String path, String versionName)
			throws GTRepositoryException {
        //
        // ignore if no version set or 'latest'
        //
        if ((versionName != null) && (versionName.length() != 0) && !versionName.equals("latest"))
            throw new GTRepositoryException("Not supported");
		return getObject(path);
    }

	/**
	 * Paths with whitespace are rejected. Only the immediate parent directory is created, and its
	 * own parent must already exist.
	 */
	public void putObject(String path, IRepositoryObject object)
            throws GTRepositoryException
    {
        checkState();
        validatePath(path);

        // Don't allow whitespace names, important 
        // for navigating the fs objects
        if (StringUtils.containsWhiteSpace(path))
        {
            throw new InvalidNameException("Name cannot contain whitespace, \"" + path + "\"");
        }

        IFile file = createFile(workspace, path);
        
        // Verify that the parent directory exists
        IFile parentDir = file.getParentFile();
        makeParentDirIfRequired(parentDir);
        
        if (isPackage(file))
        {
        	// it is ok to overwrite an existing object
        }

        // Writes path + "." + object.getExtension(), overwriting any existing file. The index
        // entry is updated with the same extended path.
        writeFile(path, object);
        
        if (indexStateCheck())
        {
            indexer.updateFile(path + "." + object.getExtension(), false);
        }
    }


	/**
	 * Creates at most one missing directory level. A deeper missing path fails with "Invalid
	 * path". The mkdir result is not checked.
	 */
	private void makeParentDirIfRequired(IFile parentDir)
			throws GTRepositoryException {
		if (!parentDir.exists())
        {
            IFile grandParentDir = parentDir.getParentFile();
            if (!grandParentDir.exists())
            {
                throw new GTRepositoryException("Invalid path");
            }
            parentDir.mkdir();
        }
	}

    /**
     * For a type, the file and its inner-types folder are both deleted through the version control
     * provider. The index entry is removed using the file's extension, or "/" for a package.
     */
    public void delete(String path) throws GTRepositoryException
    {

        checkState();
        validatePath(path);
        
        IFile file = getFile(path);
        String fullPath = file.getPath(); // should be the full path to the xml file if it's a type

        String fileType = "/"; // not "/" if file is a type 
        
        if (file.isDirectory())
        {
        	versionControlProvider.delete(file);
        }
        else
        {
	        versionControlProvider.delete(file);
	        IFile dir = getAssociatedInnerTypesDir(file);
	        if (dir.exists())
	        {
	        	versionControlProvider.delete(dir);
	        }
	        // fullPath is the type's .xml file when one exists, so fileType is normally ".xml",
	        // e.g. "/a/b" gives index key "/a/b.xml".
	        int lastPeriod = fullPath.lastIndexOf(".");
	        fileType = fullPath.substring(lastPeriod);
        }
        
        if (indexStateCheck())
        {
            indexer.deleteFile(path + fileType, true);
        }
    	
    }
    
    /**
     * Deletes directly on disk without the version control provider, recursing into directories.
     */
    public static void fileSystemDelete(IFile file) {
    	if (file.isDirectory())
    	{
    		deleteDirectory(file);
    	}
    	else
    	{
    		file.delete();
    	}
    }
    
    /**
     * Strips the last ".xml" in the full path onward, e.g. "/w/a.xml.d/b.xml" gives "/w/a.xml.d/b".
     * A file whose path has no ".xml" would make lastIndexOf return -1 and the substring throw.
     */
    private static IFile getAssociatedInnerTypesDir(IFile file)
	{
    	String filePath = file.getPath();
    	return new SimpleFile(filePath.substring(0, filePath.lastIndexOf(".xml")));
	}
    
    /**
     * binaryContent and binaryName read the first binary file found in the package folder.
     * binaryName also remembers that name for a later setProperty of binaryContent. Other names
     * come from the folder's .properties file.
     */
    public IProperty getProperty(String path, String propertyName) throws GTRepositoryException
    {
        checkState();
        
        if (propertyName.equals(BINARY_CONTENT))
        {
            // tries to efficiently read the binary content of files
        	IFile folder = getDirectory(path);
        
            IFile binaryFile = findBinary(folder);
            if (binaryFile == null)
            	throw new GTRepositoryException("Cannot find a valid binary resource for " + path);

            byte[] bytes = readFile(binaryFile);
            BinaryProperty binaryContent = new BinaryProperty(bytes);
            return binaryContent;
        }
        else if (propertyName.equals(BINARY_NAME))
        {
        	IFile folder = getDirectory(path);
            
            IFile binaryFile = findBinary(folder);
            if (binaryFile == null)
            	throw new GTRepositoryException("Cannot find a valid binary resource for " + path);

            String name = binaryFile.getName();
            // setProperty(BINARY_CONTENT) writes to the name held in this map.
            binaryNameMap.put(path, name);
            TextProperty binaryName = new TextProperty(name);
            return binaryName;
        }
        else if (propertyName.equals(LAST_MODIFIED))
        {
        	IFile typeFile = getFile(path);
        	long lastModified = typeFile.getFile().lastModified();
    		return new DateProperty(new Date(lastModified));
        }
        
        Properties props = loadProperties(path);
        String content = props.getProperty(propertyName);
        if (content == null)
        	throw new GTRepositoryException("Property " + propertyName + " not found at " + path);
        return new TextProperty(content);
    }

    public IProperty getProperty(String path, String propertyName, String label) throws GTRepositoryException
    {
    	return getProperty(path, propertyName);	
    }

    /**
     * Returns the first entry with a binary extension in listing order, or null. The order of
     * listFiles is unspecified when several binaries exist.
     */
    private IFile findBinary(IFile folder)
    {
    	IFile[] entries = folder.listFiles();
		for (int i = 0; i < entries.length; i++)
		{
			IFile entry = entries[i];
			String extension = getExtension(entry.getName());
			if (isBinary(extension))
			{
				return entry;
			}
		}
		return null;
	}

	/**
	 * Takes the text after the last '.', e.g. "a.b.png" gives "png". Returns "" when there is no
	 * dot.
	 */
	private String getExtension(String name)
	{
		int pos = name.lastIndexOf('.');
        if( pos == -1 )
            return "";
        
        String extension = name.substring(pos + 1); // skip "."
        return extension;
	}

	/**
	 * The name must be non-empty and contain no '/', the value must be non-null, and the path must
	 * exist. Text values are then stored in the .properties file as well as being applied.
	 */
	public void setProperty(String path, String propertyName, IProperty value) throws GTRepositoryException
    {
        if ((propertyName == null) || (propertyName.length() == 0))
        	throw new GTRepositoryException("Property name cannot be empty for path " + path);
        if (value == null)
        	throw new GTRepositoryException("Property value cannot be null while setting property " + propertyName + " for path " + path);
        if (propertyName.indexOf('/') != -1)
        	throw new GTRepositoryException("Property name " + propertyName + " for path " + path + " is invalid");
        if (!exists(path))
        	throw new GTRepositoryException("Path does not exist for path: " + path);
        
        if (propertyName.equals(BINARY_CONTENT))
        {
        	byte[] bytes = (byte[])value.getValue();
        	// If no binary name was read or set earlier for this path, it is read now: the name of
        	// the binary already there.
        	String binaryName = binaryNameMap.get(path);
        	if (binaryName == null)
        		binaryName = (String)getProperty(path, BINARY_NAME).getValue();
        	
        	IFile folder = getDirectory(path);

        	IFile binaryFile = createFile(folder, binaryName);
        	try
            {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(binaryFile.getOutputFile()));
                try
                {
                    out.write(bytes);
                }
                finally
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
	        	throw new GTRepositoryException("Failed to write to file '" + binaryName + "' in path '" + path + "'", e);
			}
        }
        else if (propertyName.equals(BINARY_NAME))
        {
        	String binaryName = (String)value.getValue(); 
        	// The binary name becomes a file name inside the package folder, so ".." segments are
        	// rejected.
        	checkNoParentReference(binaryName);
        	binaryNameMap.put(path, binaryName);

        	// An existing binary with a different name is moved to the new name through version
        	// control, keeping history with the file.
        	renameExistingBinary(path, binaryName);
        }
        
        // A binaryName TextProperty is also persisted to .properties. A BinaryProperty is only
        // written as the file. Any other property type is rejected after the special cases above
        // have already run.
        if (value instanceof TextProperty)
        {
	        Properties props = loadProperties(path);
	        props.setProperty(propertyName, (String)value.getValue());
	        storeProperties(path, props);
        }
        else if (!(value instanceof BinaryProperty))
        {
        	throw new GTRepositoryException("Not supported for property: " + propertyName);
        }
    }
	
	private void renameExistingBinary(String path, String binaryName) throws GTRepositoryException
	{
		IFile packageFile = createFile(workspace, path);
		if (packageFile.exists()) {
			IFile folder = getDirectory(path);
			IFile existingBinaryFile = findBinary(folder);
			
			if (existingBinaryFile != null)
			{
				if (!binaryName.equals(existingBinaryFile.getName()))
				{
					IFile replacementBinaryFile = createFile(folder, binaryName);
					// Rename the file
					versionControlProvider.move(existingBinaryFile, replacementBinaryFile);
				}
			}
		}
	}

    /**
     * A missing .properties file gives empty Properties, not an error. getDirectory(path, true) in
     * makePropertyFile creates the package folder if absent, even on a read.
     */
    private Properties loadProperties(String path)
        throws GTRepositoryException
    {
        IFile propertyFile = makePropertyFile(path);

        Properties props = new Properties();
        InputStream in = null;
        try
        {
            try
            {
            	if (propertyFile.exists())
            	{
    				in = new FileInputStream(propertyFile.getFile());
    				props.load(in); 
            	}
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
            }
        }
        catch (IOException ioe)
        {
            throw new GTRepositoryException("Error loading properties file for path: " + path, ioe);
        }

        return props;
    }

    private void storeProperties(String path, Properties props)
        throws GTRepositoryException
    {
        IFile propertyFile = makePropertyFile(path);

        try
        {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(propertyFile.getOutputFile()));
            try
            {
                props.store(out, "Module properties");
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ioe)
        {
            throw new GTRepositoryException("Error storing properties for path: " + path, ioe);
        }
    }

    /**
     * The properties file always lives inside the package folder as ".properties". That folder is
     * created when missing.
     */
    private IFile makePropertyFile(String path) throws GTRepositoryException
    {
        // Locate the folder that should contain the properties file
        IFile folder = null;
        folder = getDirectory(path, true);
        
        // Create the properties file in the folder;
        IFile propertyFile = createFile(folder, PROPERTIES_FILENAME);
        return propertyFile;
	}

    /**
    * Delegates to versionControlProvider to move a directory/file to another location.
    */
	public void move(String sourcePath, String targetPath)
	throws GTRepositoryException
	{
		// Moving onto itself or into its own subtree is rejected, e.g. "/a" to "/a/b". The "/"
		// suffix keeps "/ab" allowed as a target for "/a".
		if ( !targetPath.equals(sourcePath) && !targetPath.startsWith(sourcePath + "/") )
		{
			validatePath(sourcePath);
			validatePath(targetPath);

			// Throws when the source does not exist, since getObject fails for a missing path. It
			// also fixes the index key as "x.xml" for types or "x/" for packages.
			String sourcePathWithExtension = getSourcePathWithExtension(sourcePath);
			IFile dstInnerTypesDir = createFile(workspace, targetPath);
			IFile xmlDstFile = createFile(workspace, targetPath + ".xml");
			
			// Verify the new path does not exist
			if (dstInnerTypesDir.exists() || xmlDstFile.exists())
			{
				throw new ItemExistsException("Destination already exists: " + targetPath);
			}
			
			// Verify the new parent directory exists and make it if required
			IFile parentDir = xmlDstFile.getParentFile();
			makeParentDirIfRequired(parentDir);
			
	        // Verify that the new parent path exists. (we only make the parent dir)
			if (!(dstInnerTypesDir.getParentFile().exists() && xmlDstFile.getParentFile().exists()))
		    {
		        throw new PathNotFoundException("Invalid destination path");
		    }

			IFile srcInnerTypesDir = createFile(workspace, sourcePath);
			IFile xmlSrcFile = createFile(workspace, sourcePath + ".xml");

			// Index paths are collected before the move, while the old entries can still be
			// searched. movedChildPaths stays null when indexing is off, and updateIndexForMove is
			// guarded the same way.
			List<String> movedChildPaths = null;
			if (indexStateCheck()) {
				// and get all children (childPaths now contains all children + parent)
				List<SearchResult> childPaths = getPaths(sourcePathWithExtension);

				// update childPaths with the new folder structure
				movedChildPaths = updatePathsForMove(childPaths, sourcePath, targetPath);
			}
			
			if (srcInnerTypesDir.exists())
			{
				// directories holding a binary are moved as binary directories
				if (findBinary(srcInnerTypesDir) != null)
				{
					versionControlProvider.moveBinaryDirectory(srcInnerTypesDir, dstInnerTypesDir);
				}
				else
				{
					versionControlProvider.move(srcInnerTypesDir, dstInnerTypesDir);
				}
			}
			// Always called, also for a package with no .xml file. The provider is expected to
			// cope with a missing source file.
			versionControlProvider.move(xmlSrcFile, xmlDstFile);
			
			if (indexStateCheck())
            {
                updateIndexForMove(sourcePathWithExtension, movedChildPaths, true);
            }
		}
		else
		{
			throw new PathInvalidException("Cannot move folder");
		}
	}
    


   /**
    * Same steps as move, but old index entries are kept and the provider copy calls receive the
    * source object.
    */
   public void copy(String sourcePath, String targetPath)
   throws GTRepositoryException
   {
	   // Loading the source first makes a missing source fail before any destination checks.
	   IRepositoryObject object = getObject(sourcePath);
      if ( !targetPath.equals(sourcePath) && !targetPath.startsWith(sourcePath + "/") )
      {
         validatePath(sourcePath);
         validatePath(targetPath);

         String sourcePathWithExtension = getSourcePathWithExtension(sourcePath);
         IFile dstInnerTypesDir = createFile(workspace, targetPath);
         IFile xmlDstFile = createFile(workspace, targetPath + ".xml");

         // Verify the new path does not exist
         if (dstInnerTypesDir.exists() || xmlDstFile.exists())
         {
            throw new ItemExistsException("Destination already exists: " + targetPath);
         }

         // Verify the new parent directory exists and make it if required
         IFile parentDir = xmlDstFile.getParentFile();
         makeParentDirIfRequired(parentDir);

         // Verify that the new parent path exists. (we only make the parent dir)
         if (!(dstInnerTypesDir.getParentFile().exists() && xmlDstFile
               .getParentFile().exists()))
         {
            throw new PathNotFoundException("Invalid destination path");
         }

         IFile srcInnerTypesDir = createFile(workspace, sourcePath);
         IFile xmlSrcFile = createFile(workspace, sourcePath + ".xml");

         List<String> movedChildPaths = null;
         if (indexStateCheck())
         {
            // and get all children (childPaths now contains all children +
            // parent)
            List<SearchResult> childPaths = getPaths(sourcePathWithExtension);

            // update childPaths with the new folder structure
            movedChildPaths = updatePathsForMove(childPaths, sourcePath,targetPath);
         }

         if (srcInnerTypesDir.exists())
         {
            // directories holding a binary are copied as binary directories
            if (findBinary(srcInnerTypesDir) != null)
            {
               versionControlProvider.copyBinaryDirectory(srcInnerTypesDir, dstInnerTypesDir, object);
            }
            else
            {
               versionControlProvider.copy(srcInnerTypesDir, dstInnerTypesDir, object);
            }
         }
         versionControlProvider.copy(xmlSrcFile, xmlDstFile, object);

         if (indexStateCheck())
         {
            updateIndexForMove(sourcePathWithExtension, movedChildPaths, false);
         }
      }
      else
      {
         throw new PathInvalidException("Cannot copy folder");
      }
   }

	/**
	 * A package object's extension is "" (for example a PackageRepositoryObject), so "/" is
	 * appended. Types get ".xml".
	 */
	private String getSourcePathWithExtension(String sourcePath)
			throws GTRepositoryException {
		IRepositoryObject repObject = getObject(sourcePath);
		boolean isDirectory = repObject.getExtension().equals("");

		String sourcePathWithExtension = sourcePath;
		if (!isDirectory)
		{
		    sourcePathWithExtension = sourcePathWithExtension + ".xml";
		}
		else
		{
		    sourcePathWithExtension = sourcePathWithExtension + "/";
		}
		return sourcePathWithExtension;
	}
    
    /**
     * Re-bases each indexed path from the source prefix to the target. Source "/a/b", target
     * "/c/d", child "/a/b/x.xml" gives "/c/d/x.xml". The type itself, "/a/b.xml", gives
     * "/c/d.xml". Every result must start with the source prefix.
     */
    private List<String> updatePathsForMove(List<SearchResult> paths, String extentionlessSourcePath, String targetPath)
    {
        List<String> updatedPaths = new ArrayList<String>();
        int cutPoint = extentionlessSourcePath.length();
        
        Iterator<SearchResult>  iter = paths.iterator();
        while (iter.hasNext())
        {
            SearchResult searchResult = iter.next();
            String path = searchResult.getPath().getSlashPath();
            
            if (path.equals(extentionlessSourcePath + ".xml"))
            {
                // The source type itself
                updatedPaths.add(targetPath + ".xml");
            }
            else
            {
                // Cut off end of original path and add to new name
                String stringEnd = path.substring(cutPoint);
                String newString = targetPath + stringEnd;
                updatedPaths.add(newString);
            }
        }
        
        return updatedPaths;
    }

    /**
     * Search mode 2 with sourcePath as both text and base location is used here to collect the
     * source and everything under it.
     */
    private List<SearchResult> getPaths(String sourcePath)
            throws GTRepositoryException
    {
        
        return indexer.search(sourcePath, sourcePath, 
                SearchConstants.PATH_SEARCH, false);
    }

    /**
     * For a copy the old entries stay. For a move the source is removed recursively before the new
     * paths are added.
     */
    private void updateIndexForMove(String sourcePath, List<String> newPaths, boolean deleteOldIndexes) throws GTRepositoryException
    {
        // and update the index
        if (deleteOldIndexes)
        {
            indexer.deleteFile(sourcePath, true);
        }
        Iterator<String> iter = newPaths.iterator();
        while (iter.hasNext())
        {
            indexer.addNewFileToIndex(iter.next(), false);
        }
    }



	/**
	 * Commit the file at this path and release its local locks.
	 */
	public boolean checkin(String path, String message, boolean recursive) throws GTRepositoryException {
		IFile file = getFileForPath(path);
        // refresh version info on all contents in case things have been updated externally
        refreshVersionInfo(path);

		boolean filesChanged = versionControlProvider.checkin(file, message, recursive);
        versionControlProvider.unlockLocalLocks(file, true);
        return filesChanged;
	}

	/**
	 * All files are resolved before a single batch checkin, then each is unlocked.
	 */
	public boolean checkin(String[] paths, String message, boolean recursive) throws GTRepositoryException {
		IFile[] files = new IFile[paths.length];
		ShipsLog.out.asDebug("Committing using filesystem repository");
		for (int ii = 0; ii < paths.length; ++ii) {
			ShipsLog.out.asDebug("Getting file for path [" + paths[ii] + "]");
			files[ii] = getFileForPath(paths[ii]);
			refreshVersionInfo(paths[ii]);
		}

		boolean filesChanged = versionControlProvider.checkin(files, message, recursive);
		for (int ii = 0; ii < files.length; ++ii) {
			ShipsLog.out.asDebug("Unlocking local file [" + files[ii] + "]");
			versionControlProvider.unlockLocalLocks(files[ii], true);
		}
		return filesChanged;
	}

	public void checkout(String path, boolean recursive) throws GTRepositoryException {
		// refresh version info on all contents in case things have been updated externally
		refreshVersionInfo(path);
		// A non-recursive checkout of a module checks out only its .properties file, since the
		// module folder itself holds no content.
		if (isModule(path) && !recursive) {
			String propertiesFile = path + "/" + PROPERTIES_FILENAME;
			versionControlProvider.checkout(getFileForPath(propertiesFile), recursive);
		} 
		else {
			versionControlProvider.checkout(getFileForPath(path), recursive);
		}
	}

	public void unlock(String path, boolean recursive) throws GTRepositoryException {
		// refresh version info on all contents in case things have been updated externally
		refreshVersionInfo(path);
		versionControlProvider.unlockAllLocks(getFileForPath(path), recursive);
	}

	public void update(String path) throws GTRepositoryException {
		// refresh version info on all contents in case things have been updated externally
		refreshVersionInfo(path);
		versionControlProvider.update(getFileForPath(path));
	}
	
	public void update(String path, String label) throws GTRepositoryException {
		throw new GTRepositoryException("Not supported");
	}

	public void revert(String path) throws GTRepositoryException {
		IFile file = getFileForPath(path);
		// refresh version info on all contents in case things have been updated externally
		refreshVersionInfo(path);
		versionControlProvider.revert(file);
		versionControlProvider.unlockLocalLocks(file, true);
	}

	public void addLabel(String path, String label) throws GTRepositoryException {
		throw new GTRepositoryException("Not supported");
	}

	public void removeLabel(String path, String label)
			throws GTRepositoryException {
		throw new GTRepositoryException("Not supported");
	}

	public IVersionHistory getVersionHistory(String path)
			throws GTRepositoryException {
		return versionControlProvider.getVersionHistory(getFileForPath(path));
	}

    /**
     * Appends path to the workspace's absolute path, so path must start with a separator. ".xml"
     * is preferred, falling back to the directory path. The result may not exist. Uses SimpleFile
     * directly rather than fileCreator.
     */
    protected IFile getFileForPath(String path) {
    	
    	if (containsParentReference(path)) {
    		throw new IllegalArgumentException("Invalid path, cannot refer to a parent folder: " + path);
    	}
    	String fullDirPath = workspace.getAbsolutePath() + path.replace('\\', File.separatorChar);
    	String fullFilePath = fullDirPath + ".xml";
    	File file = new File(fullFilePath);
    	if (!file.exists()) {
    		file = new File(fullDirPath);
    	}
		return new SimpleFile(file);
    }
    
	public void shutdown()
    {

    }

    private void checkState() throws GTRepositoryException
    {
        if (workspace == null)
            throw new NotLoggedInException("Not logged in");
    }

    /**
     * Recursively removes contents and then the directory. Individual delete failures are ignored
     * and a missing directory is a no-op.
     */
    public static void deleteDirectory(IFile dir)
    {
    	if (!dir.exists())
    		return;
    	
        IFile[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                deleteDirectory(files[i]);
            }
            else
            {
                files[i].delete();
            }
        }
        
        dir.delete();
    }
    
    
    // @return a IFile file for a path - may be a type or a package.
    public IFile getFile(String path) throws GTRepositoryException {
        checkNoParentReference(path);
        IFile typeFile = createFile(workspace, path + ".xml");
        if (typeFile.exists()) {
        	return typeFile;
        }

        IFile packageFile = createFile(workspace, path);
        if (packageFile.exists()) {
        	return packageFile;
        }

        throw new GTRepositoryException("Object not found: " + path);
    }

    
    /**
     * Gets a Directory IFile for a path.
     * @param path is a String indicating the path to a package (IFile directory). 
     * @return IFile
     */
    protected IFile getDirectory(String path) throws GTRepositoryException
    {
        return getDirectory(path, false); 
    }

    /**
     * Gets a Directory IFile for a path.
     * @param path is a String indicating the path to a package (IFile directory). 
     * @param create is a boolean value true if the path should be created if it does not already exist.
     * @return IFile
     */
    private IFile getDirectory(String path, boolean create)
    throws GTRepositoryException
    {
	    checkNoParentReference(path);
	    IFile packageFile = createFile(workspace, path);
	    if( packageFile.exists() )
	    {
	        return packageFile;
        }
	    else if( create == true )
	    {
            if( !packageFile.mkdirs() )
            {
    			throw new GTRepositoryException("getDirectory: Unable to mkdirs for path: " + path);
			}
	        return packageFile;
		}
	    
    	throw new GTRepositoryException("Path not found: " + path);        
    }
	/**
	 * Unversioned entries report checked out, modified and version "new". The expensive version
	 * control queries only run for versioned files. Conflicts are always reported false.
	 */
	protected RepositoryEntry createRecursiveRepositoryEntry(IFile file)
			throws GTRepositoryException {
        boolean isPackage = isPackage(file);
        String name = getObjectName(file);
        String typename = ""; // packages do not have types
        String extension = ""; // nor extensions.
        if (!isPackage)
        {
            typename = getObjectType(file);
            extension = getObjectExtension(file);
        }
		
		boolean isVersioned = isVersioned(file);
		boolean isCheckedOut = true;
		boolean canCheckout = false;
		boolean isModified = true;
		boolean hasModifiedChildren = true;
		boolean isAdded = false;
		boolean isDeleted = false;
		boolean isConflicted = false;
		String version = "new";
		if (isVersioned) {
			// we retrieve these expensive commands only when necessary
			isCheckedOut = isCheckedOut(file);
			canCheckout = canCheckout(file);
			isModified = isModified(file);
			hasModifiedChildren = hasModifiedChildren(file);
			version = getVersion(file);
			isAdded = isAdded(file);
			isDeleted = isDeleted(file);
		}

		return new RepositoryEntry(name, typename, extension, isPackage, hasChildren(file),
                                   isVersioned,
				                   isCheckedOut, 
				                   canCheckout, 
				                   isModified, 
				                   isAdded,
				                   isDeleted, 
				                   hasModifiedChildren, 
				                   version, 
				                   "", isConflicted);
	}

    /**
     * Like createRecursiveRepositoryEntry, but a module's modified and checked-out state also
     * reflects its .properties file.
     */
    protected RepositoryEntry createRepositoryEntry(IFile file)
        throws GTRepositoryException
    {
        boolean isPackage = isPackage(file);
        String name = getObjectName(file);
        String typename = ""; // packages do not have types
        String extension = ""; // nor extensions
        if (!isPackage)
        {
            typename = getObjectType(file);
            extension = getObjectExtension(file);
        }

        boolean isVersioned = isVersioned(file);
        boolean isCheckedOut = true;
		boolean canCheckout = false;
        boolean isModified = true;
		boolean hasModifiedChildren = true;
		boolean isAdded = false;
		boolean isDeleted = false;
		boolean isConflicted = false;
        String version = "new";
        if( isVersioned )
        {
            isCheckedOut = isCheckedOut(file);
			canCheckout = canCheckout(file);
            isModified = isModified(file);
            if (isModule(file))
            {
                // name is the bare object name without a leading '/', so the looked-up path is
                // resolved against the workspace as "name/.properties".
                IFile propertiesFile = getModulePropertiesFile(name);
                if (propertiesFile != null)
                {
                    if (!isModified)
                    {
                        isModified = isModified(propertiesFile);
                    }
                    isCheckedOut = isCheckedOut(propertiesFile);
                }
            }
			hasModifiedChildren = hasModifiedChildren(file);
        	version = getVersion(file);
            isAdded = isAdded(file);
			isDeleted = isDeleted(file);
        }
        return new RepositoryEntry(name,
                       typename,
                       extension,
                       isPackage,
                       hasChildren(file),
                       isVersioned,
                       isCheckedOut,
                       canCheckout,
                       isModified,
                       isAdded,
                       isDeleted,
                       hasModifiedChildren,
                       version,
                       "", // status not used in the filesystem provider
                       isConflicted);
    }

    private IFile getModulePropertiesFile(String moduleName)
    {
        IFile propertiesFile = null;
        try
        {
            propertiesFile = getFile(moduleName + File.separatorChar + ".properties");
        }
        catch (GTRepositoryException e)
        {
            // safe to ignore this, just means we can't get props file
        }
        return propertiesFile;
    }

    /**
     * True when the file's parent is the workspace directory itself. Trailing separators are
     * stripped so equal paths compare equal.
     */
    private boolean isModule(IFile file)
    {
        String parentPath = removeTrailingSlash(file.getParentFile().getAbsolutePath());
        String workspacePath = removeTrailingSlash(workspace.getAbsolutePath());
        return parentPath.equals(workspacePath);
    }

    private String removeTrailingSlash(String path)
    {
        if (path.endsWith("" + File.separatorChar))
        {
            return path.substring(0, path.length() - 1);
        }
        else
        {
            return path;
        }
    }

    /**
     * A directory with a sibling "<name>.xml" is the inner-types folder of a type, not a package.
     */
    private boolean isPackage(IFile file)
    {
        IFile typeFile = createFile(file.getParentFile(), file.getName() + ".xml");
        if (typeFile.exists())
        {
            return false;
        }
        return file.isDirectory();
    }

    private boolean isType(IFile file)
    {
        return file.getName().endsWith(".xml") && file.isFile();
    }

    /**
     * "/" is allowed, but any other path ending in '/' is rejected. Parent references are rejected
     * too.
     */
    private void validatePath(String path) throws GTRepositoryException
    {
        if (path.endsWith("/") && path.length() > 1)
            throw new GTRepositoryException("Invalid path, cannot include trailing slash: " + path);
        checkNoParentReference(path);
    }

    private static void checkNoParentReference(String path) throws GTRepositoryException
    {
        if (containsParentReference(path))
            throw new PathInvalidException("Invalid path, cannot refer to a parent folder: " + path);
    }

    /**
     * Splits on both '/' and '\' so "a\..\b" is caught on any platform. A null path counts as
     * having none.
     */
    private static boolean containsParentReference(String path)
    {
        if (path == null)
            return false;
        String[] segments = path.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++)
        {
            if (segments[i].equals(".."))
                return true;
        }
        return false;
    }

    /**
     * hasChildren checks if a file has children which means that it could be a package.
     * @param file is the IFile to check.
     * @return boolean
     */
    private boolean hasChildren(IFile file)
    {
        // determine if there are 1 or more files in the directory
		IFile dir = file;
        // with filesystem-like VCs, a file can have the same name as its inner folder. They are only 
        // separated by .xml. This package must be checked as a separate case.
		if (isType(file))
        {
			String name = file.getName();
			// strip the extension
			int i = name.lastIndexOf('.');
			// For "T.xml" looks at the sibling folder "T", since a type's children are its inner
			// types.
			dir = createFile(file.getParentFile(), name.substring(0, i));
		}
		boolean hasChildren = false;
		if (dir.exists()) {
			// if folder exists, check if it has elements
			hasChildren = dir.list().length > 0;
		}
		return hasChildren;
    }

    protected boolean isVersioned(IFile file) throws GTRepositoryException
    {
        return versionControlProvider.isVersioned(file);
    }

   	protected boolean isCheckedOut(IFile file) throws GTRepositoryException {
   		return versionControlProvider.isCheckedOut(file);
   	}
   	
   	protected boolean canCheckout(IFile file) {
   		return versionControlProvider.canCheckout(file);
   	}

   	protected boolean isModified(IFile file) throws GTRepositoryException {
   		return versionControlProvider.isModified(file);
   	}

   	protected boolean isAdded(IFile file) throws GTRepositoryException {
   		return versionControlProvider.isAdded(file);
   	}

   	protected boolean isDeleted(IFile file) throws GTRepositoryException {
   		return versionControlProvider.isDeleted(file);
   	}
   	
   	protected boolean hasModifiedChildren(IFile file)
   			throws GTRepositoryException {
   		return versionControlProvider.hasModifiedChildren(file);
   	}

   	protected String getVersion(IFile file) throws GTRepositoryException {
   		return versionControlProvider.getVersion(file);
   	}

    /**
     * Creates a IRepositoryObject from a file object.
     * @param file is the IFile to use to create the TextRepositoryObject.
     * @return IRepositoryObject
     */
    IRepositoryObject createTextObject(String name, IFile file, String extension, boolean setContent)
    {
    	IRepositoryObject object = null;

    	String typename = getObjectType(file); 
    	if (!setContent)
    	{
    		object = new TextRepositoryObject(name, typename, extension, null);
    	}
    	else
    	{
    		// use deferred reading to be more efficient (only load files if we absolutely have to)
    		object = new DeferredReadingTextRepositoryObject(name, typename, extension, file);
    	}
    	
    	return object;
    }
    
    /**
     * Returns null if the repository encoding is unsupported. The type is still read from the
     * content when setContent is false.
     */
    IRepositoryObject createTextObject(String name, byte[] contents, String extension, boolean setContent)
    {
    	IRepositoryObject object = null;
    	try
    	{
    		String stringContent = new String(contents, RepositoryEncoding.getRepositoryEncodingType());
    		String typename = getObjectType(stringContent);
    		if (!setContent)
    		{
    			stringContent = null;
    		}
    		object = new TextRepositoryObject(name, typename, extension, stringContent);
    	}
    	catch (UnsupportedEncodingException e)
    	{
    		// drop through...
		}
		
		return object;
    }
    
    IRepositoryObject createBinaryObject(String name, byte[] contents, String extension)
    {
    	// Copies the bytes so the object does not share the caller's array.
    	byte[] binaryContent = new byte[contents.length];
    	System.arraycopy(contents, 0, binaryContent, 0, binaryContent.length);
        IRepositoryObject object = new BinaryRepositoryObject(name, "", extension, binaryContent);
        return object;
    }
    
    IRepositoryObject createModuleObject(String name, String content, List<IFile> files)
    {
        List<IRepositoryObject> listing = createPackageListing(files);
        ModuleRepositoryObject object = new ModuleRepositoryObject(name, content);
        object.setListing(listing);
        
        return object;
    }
    
    IRepositoryObject createPackageObject(String name, List<IFile> files)
    {
        List<IRepositoryObject> listing = createPackageListing(files);
        
        PackageRepositoryObject object = new PackageRepositoryObject(name);
        object.setListing(listing);
        
        return object;
    }

    private List<IRepositoryObject> createPackageListing(List<IFile> files)
    {
        List<IRepositoryObject> listing = new LinkedList<IRepositoryObject>();
        if (files != null)
        {
            Iterator<IFile> iter = files.iterator();
            while (iter.hasNext())
            {
                IFile file = iter.next();
                String filename = getObjectName(file);
                byte[] content;
                IRepositoryObject object = null;

                // Hidden names (".properties", ".svn") and "CVS" are skipped, as getListing does.
                if (file.getName().equals("CVS") || file.getName().startsWith("."))
                {
                    continue;
                }
                if (file.isDirectory())
                {
                    // If a file in a directory has the same name as the directory with .xml
                    // then this directory is actually a type and it contains the supertypes of
                    // the type. We should not create any object because the type itself
                    // will be in the listing as a *.xml file too.
                    IFile definitionFile = createFile(file.getParentFile(), filename + ".xml");
                    // Such a directory is skipped, otherwise the type would be listed twice.
                    if (!definitionFile.exists())
                    {
                        // Sub-packages are listed without their own children. A null file list
                        // gives an empty listing.
                        object = createPackageObject(filename, null);
                    }
                }
                else
                {
                    String extension = getObjectExtension(file);
                    if (isBinary(extension))
                    {
                        content = readFile(file);
                        object = createBinaryObject(filename, content, extension);
                    }
                    else
                    {
                        // Text objects in a listing carry a type name but no content. Binaries are
                        // read fully.
                        object = createTextObject(filename, file, extension, false);
                    }
                }

                if (object != null) { listing.add(object); }
            }
        }
        return listing;
    }
    
    /**
     * Everything before the first '.', e.g. "a.b.xml" gives "a".
     */
    protected String getObjectName(IFile file)
    {
        String name = file.getName();
        int i = name.indexOf('.');
        return (i == -1)?name:name.substring(0, i);
    }

    /**
     * Everything after the first '.', e.g. "a.b.xml" gives "b.xml". A name without a dot returns
     * the whole name, not "".
     */
    protected String getObjectExtension(IFile file)
    {
        String name = file.getName();
        int i = name.indexOf('.');
        return (i == -1)?name:name.substring(i + 1);
    }

    /**
     * Reads with the platform default charset through FileReader. A missing file yields "".
     */
    protected String getObjectType(IFile file)
    {
    	String objectType = "";
    	BufferedReader reader = null;
    	
    	try
        {
            reader = new BufferedReader(new FileReader(file.getFile()));
            objectType = getObjectType(reader);
        }
        catch (FileNotFoundException e)
        {
        	e.printStackTrace();
        }
    	finally
    	{
    		if( reader != null )
			{
    			try
				{
    					reader.close();
				}
    			catch( IOException ioe )
				{
				}
			}
    	}
    	return objectType;
    }

    protected String getObjectType(String content)
    {
        BufferedReader reader = new BufferedReader(new StringReader(content));
        return getObjectType(reader);
    }

    /**
     * Takes the word after "<!DOCTYPE " up to the next space. "<!DOCTYPE Foo SYSTEM ..." gives
     * "Foo". A doctype without a following space on that line, or none at all, gives "".
     */
    protected String getObjectType(BufferedReader reader)
    {
    	String s = "<!DOCTYPE";
    	String line = null;
		try
        {
			while ((line = reader.readLine()) != null)
			{
				int pos = line.indexOf(s);
				if (pos != -1)
				{
					// +1 skips the single space after "<!DOCTYPE". A different separator shifts
					// the result.
					pos += s.length() + 1;
					int endpos = line.indexOf(' ', pos);
					if (endpos != -1)
					{
						return line.substring(pos, endpos).intern();
					}
				}
			}
        }
        catch (IOException e)
        {
			e.printStackTrace();
        }
        return "";
    }

	
    /**
     * readFile reads a file into a byte array and returns it; an empty array
     * is returned if the file cannot be read.
     */
    static byte[] readFile(IFile file)
    {
    	byte[] content = new byte[0];
    	FileInputStream fis = null;

    	try
    	{
    		// Presizes the buffer to the file length. The cast truncates for files over 2 GB.
    		ByteArrayOutputStream baos = new ByteArrayOutputStream((int)file.length());
    		fis = new FileInputStream(file.getFile());
    		BufferedInputStream bis = new BufferedInputStream(fis);
    		byte[] buffer = new byte[4000];
    		int count = 0;
    		while((count = bis.read(buffer)) != -1)
    		{
    			baos.write(buffer, 0, count);
    		}
    		bis.close();
    		baos.close();

    		content = baos.toByteArray();
    	}
    	catch (FileNotFoundException e)
    	{
    		e.printStackTrace();
    	}
    	catch (UnsupportedEncodingException e)
    	{
    		e.printStackTrace();
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
			try
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			catch(IOException ex)
			{}
    	}

    	return content;
    }

    /**
     * writeFile writes the content of an object into a file.
     * @param path is the path to write the content to, the extension is appended.
     * @param object is a TextRepositoryObject or BinaryRepositoryObject containing the content.
     * @throws GTRepositoryException
     */
    private void writeFile(String path, IRepositoryObject object) throws GTRepositoryException
    {
    	byte[] buffer = null;
    	if (object instanceof TextRepositoryObject)
    	{
			try
			{
				buffer = ((String)object.getValue()).getBytes(RepositoryEncoding.getRepositoryEncodingType());
			}
			catch (UnsupportedEncodingException e)
			{
	        	throw new GTRepositoryException(e);
			}
    	}
    	else if  (object instanceof BinaryRepositoryObject)
    	{
    		buffer = (byte[])object.getValue();
    	}
    	else
    	{
    		throw new GTRepositoryException("Unknown type:" + object.getClass().getName());
    	}
    	IFile file = createFile(workspace, path +  "." + object.getExtension());

		try
		{
	    	FileOutputStream fos = new FileOutputStream(file.getOutputFile());
	    	BufferedOutputStream bos = new BufferedOutputStream(fos);
	    	try
	    	{
	    		bos.write(buffer);
	    	}
	    	finally
	    	{
	    		bos.close();
	    	}
		}
		catch (IOException e)
		{
        	throw new GTRepositoryException("Failed to write file: " + file.getAbsolutePath(), e);
		}
    }
    
    /**
     * Matches an extensions against the list of binary extensions.
     * @param extension is a String extension of a file.
     * @return boolean true if the extension identifies BinaryContent.
     */
    private boolean isBinary(String extension)
    {
        String extensions =
		    ".jpg,"
		    + ".gif,"
		    + ".png,"
		    + ".wav,"
		    + ".au,"
		    + ".bmp,"
		    + ".jar,"
		    + ".dat,"
		    + ".gram," //gram and grammar files should be stored as binary to preserve their
		    + ".grxml,"; //(XML) encoding
        return extensions.indexOf("." + extension.toLowerCase() + ",") != -1;
    }
    
    /**
     * Checks the filters to see if a file should be shown.
     * filterAllowsPath is independent of the way the path is separated but 
     * works best when a '/' is used followed by a filename.
     * filterAllowsPath will match successfully on a match that is not a complete match.
     * e.g. "ui/data/someinstance.xmlnumber1"
     * will match with filter[i] = "ui/data/someinstance.xml"
     * and this is allowable because is the start of a directory.
     * 
     * @param filters is a String[] of filters.
     * @param parentPath is the parent path of the file name.
     * @param name is the name to be matched against the filters.
     * @return boolean true if the filters allow the name to appear in listings.
     */
    public static boolean passesFilters(
        String[] filters,
        String parentPath,
        String name)
    {
        if (name.equals("CVS") || name.startsWith("."))
        {
            return false;
        }
        if (parentPath.length() == 1)
        {
            parentPath = "";
        }
        return filterAllowsPath(filters, parentPath + "/" + name);
    }

    /**
     * filterAllowsPath checks the path against the allowed filters to determine if
     * the path should be allowed.
     * @param filters is a String[] of allowed filters.
     * @param path is the path to returns whether the caller should have access to.
     * @return boolean true if the filters allow the name to appear in listings.
     */
    private static boolean filterAllowsPath(String[] filters, String path)
    { 
        if (filters == null)
            return true;
        
        for (int i = 0; i < filters.length; i++)
        {
            if (path.startsWith(filters[i]))
            {
                // A filter matches a practical folder.
                return true;
            }
            if (filters[i].startsWith(path))
            {
                // A practical folder filter matches a folder that a filter 
                // allows access to.
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure while exporting, including runtime exceptions, is wrapped as
     * GTRepositoryException.
     */
    public byte[] getModuleContents(String moduleName, String label,
					String manifestContents) throws GTRepositoryException 
     { 
    	try
    	{ 
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
      
    		AbstractExportDestination exporter =
    		    new NonInteractiveJarExporter(bos, manifestContents);
      
    		exporter.setRepository(this);
    		exporter.exportModule(moduleName, label);
    		exporter.close();
      
    		return bos.toByteArray();
    	}
    	catch (Exception e)
    	{
    		throw new GTRepositoryException("Error exporting module '" + moduleName + "' to input stream", e);
    	}
    }
	
	public List<RepositoryUserInfo> getUserList() throws GTRepositoryException
    {
		checkIsAdminUser();
		
	    return securityHelper.getUserList();
    }

	public void addUser(RepositoryUserInfo info) throws GTRepositoryException
    {
		checkIsAdminUser();
		
		securityHelper.addUser(info);
    }

	public void updateUser(RepositoryUserInfo info) throws GTRepositoryException
    {
		checkIsAdminUser();
		
        securityHelper.updateUser(info);
    }

    public void delUser(String name) throws GTRepositoryException
    {
    	checkIsAdminUser();
    	
        securityHelper.delUser(name);
    }

    public IRepositoryObject getChildObjectAtVersion(String parentPath, String childName, String versionName) throws GTRepositoryException
    {
    	throw new GTRepositoryException("Not supported");
    }

	public void replace(String path, String versionTag) throws GTRepositoryException {
		// refresh version info on all contents in case things have been updated externally
        refreshVersionInfo(path);
		IFile fileToReplace = getFileForPath(path);
		versionControlProvider.revert(fileToReplace);
		versionControlProvider.unlockLocalLocks(fileToReplace, true);
		versionControlProvider.replaceWithVersion(fileToReplace, versionTag);
	}

    public String getBaseRepositoryPath()
    {
        return base.getAbsolutePath();
    }

	public void refreshVersionInfo(String path) throws GTRepositoryException {
		// nothing to refresh for the file system repository
	}

    public void addVersionControlAuthenticationListener(VersionControlPromptListener listener)
    {
        versionControlProvider.addVersionControlAuthenticationListener(listener);
    }

    public void setNotificationListener(VersionControlNotificationListener listener)
    {
    	versionControlProvider.setNotificationListener(listener);
    }

	public List<IVersionControlChange> getChangeSetForRevert(String path) throws GTRepositoryException {
		return versionControlProvider.getChangeSetForRevert(getFileForPath(path));
	}

	public List<IVersionControlChange> getChangeSetForCommit(String path) throws GTRepositoryException {
		return versionControlProvider.getChangeSetForCommit(getFileForPath(path));
	}

	public List<IVersionControlChange> getChangeSetForUpdate(String path) throws GTRepositoryException {
		return versionControlProvider.getChangeSetForUpdate(getFileForPath(path));
	}

	public boolean showDeletedFiles() {
		return versionControlProvider.showDeletedFiles();
	}

    public List<String> getLabels(String path)
    {
        String[] labels = new String[]{"latest"};
        return Arrays.asList(labels);
    }

    public String getConnectionDetails()
    {
        return null;
    }

    public void indexWorkspace() throws GTRepositoryException
    {
        checkState();
        if (!disableIndexWorkspace)
        {
            indexer.indexWorkspace();
        }
    }

    public void indexPath(String path) throws GTRepositoryException
    {
        checkState();
        if (indexStateCheck())
        {
            indexer.indexPath(path);
        }
    }

    public List<SearchResult> searchForText(String text, String baseLocation, boolean advancedTextSearch) throws GTRepositoryException
    {
        checkState();
        return indexer.search(text, baseLocation, SearchConstants.TEXT_SEARCH, advancedTextSearch);
    }
    public List<SearchResult> searchForName(String text) throws GTRepositoryException
    {
        checkState();
        return indexer.search(text, "/", SearchConstants.NAME_SEARCH, false);
    }
    public List<SearchResult> searchForType(String text, String baseLocation) throws GTRepositoryException
    {
        checkState();
        return indexer.search(text, baseLocation, SearchConstants.TYPE_SEARCH, false);
    }
    public List<SearchResult> searchForTypes(String text, String baseLocation) throws GTRepositoryException
    {
        checkState();
        return indexer.search(text, baseLocation, SearchConstants.TYPES_SEARCH, false);
    }
    public List<SearchResult> searchImports(String importPath) throws GTRepositoryException
    {
        checkState();
        return indexer.search(importPath, "/", SearchConstants.IMPORT_SEARCH, false);
    }

    /**
     * Index updates only happen when indexing is enabled, an index exists, and it is neither
     * corrupted nor due for an upgrade. hasIndex also runs checkState.
     */
    private boolean indexStateCheck() throws GTRepositoryException
    {
        return  !disableIndexWorkspace &&
                hasIndex() &&
                !isIndexCorrupted() &&
                !doesIndexRequireUpgrade();
    }

    /**
     * Checks whether a repository has an index
     */

    public boolean hasIndex() throws GTRepositoryException
    {
        checkState();
        if (indexer == null)
        {
            return false;
        }
        return indexer.hasIndex();
    }

    /**
     * Refreshes the index
     */
    public void refreshIndex(String path) throws GTRepositoryException
    {
        checkState();
        if (indexStateCheck())
        {
            indexer.updateFile(path, true);
        }
    }

    /**
     * Disable indexing the workspace when logging in.
     */
    public void disableIndexWorkspace(boolean index)
    {
        disableIndexWorkspace = index;
    }

    public boolean isIndexUpToDate() throws GTRepositoryException
    {
        checkState();
        return indexer.isIndexUpToDate();
    }

    public boolean isIndexCorrupted() throws GTRepositoryException
    {
        checkState();
        return indexer.isCorrupted();
    }

	public String getLockOwner(String file) throws GTRepositoryException {
		return versionControlProvider.getLockOwner(getFileForPath(file));
	}

    public List<SearchResult> searchForTextInTypes(String searchText, List<String> types) throws GTRepositoryException
    {
        checkState();
        return indexer.searchForTextInTypes(searchText, types);
    }

    public boolean doesIndexRequireUpgrade() throws GTRepositoryException
    {
        checkState();
        return indexer.requiresUpgrade();
    }

	public String getFullRepositoryPath() throws GTRepositoryException {
		return workspace.getAbsolutePath();
	}
	
	/**
	 * The resolve option numbers are passed straight to the provider.
	 */
	public void resolve(String path, int option) throws GTRepositoryException {
		versionControlProvider.unlockLocalLocks(getFileForPath(path), true);
		versionControlProvider.resolveConflicts(getFileForPath(path).getAbsolutePath(), option);
		
	}
	
	 public List<IVersionControlChange> getFilesWithConflicts(String path) throws GTRepositoryException
	  {
		 return versionControlProvider.getFilesWithConflicts(new SimpleFile(getFileForPath(path)
				.getAbsolutePath()));
	  }
	
    
    public void resolveAsMerged(String url) throws GTRepositoryException
    {
    	resolve(url, ConflictResult.chooseMerged); 
    }

    
    public boolean isLoggedIn()
    {
    	return workspace != null;
    }

	public void resolveUsingMine(String jcrPath) throws GTRepositoryException {
		resolve(jcrPath, ConflictResult.chooseMineFull); 
	}

	public void resolveUsingTheirs(String jcrPath) throws GTRepositoryException {
		resolve(jcrPath, ConflictResult.chooseTheirsFull); 
	}

	public List<String> getAssociatedFilePaths(int revisionNumber, String path)
			throws GTRepositoryException {
		return versionControlProvider.getAssociatedFilePaths(revisionNumber, getFile(path));
	}
	
	/**
	 * Synchronized so the shared static parser is built once. Configuration errors are only
	 * printed and may leave saxParser null.
	 */
	private static synchronized void initialiseSaxParser()
	{
		if (saxParser == null)
		{
			factory = SAXParserFactory.newInstance();
			try
			{
				// do not resolve external entities while checking files
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			try
			{
				saxParser = factory.newSAXParser();
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			handler = new DefaultHandler();
		}
	}

	/**
	 * A file that fails to parse is re-read as ISO-8859-1 and rewritten as UTF-8. Returns true
	 * when a rewrite happened. A missing object is skipped and returns false.
	 */
	public boolean checkAndFixEncoding(String objPath) throws GTRepositoryException
	{
		boolean error = false;
		
		IFile file = null;
		try
		{
			file = getFile(objPath);
			if (file != null) 
			{
				// Parse with SAX (fast) to determine whether it is valid UTF-8 xml
				if (saxParser == null)
				{	
					initialiseSaxParser();
				}
				try
				{
					// The shared static parser is used without locking here, so concurrent calls
					// share one parser.
					saxParser.parse(file.getFile(), handler);
				}
				catch (SAXException se)
				{
					// We're in here because of an encoding exception (probably invalid UTF-8)
					error = true;
				}
				catch (IOException e)
				{
					error = true;
				}
			}
		}
		catch (GTRepositoryException e)
		{
			// the object does not exist, so there is nothing to check
		}
		if (error)
		{
			// If we had an exception parsing, change the encoding in the file to UTF-8
			// this is not particularly efficient but we should only be running this on
			// older packages which will eventually be updated (hopefully)
			DeferredReadingTextRepositoryObject obj = new DeferredReadingTextRepositoryObject(getObjectName(file), null, "xml", file);  
			obj.setEncoding("ISO-8859-1");
			String newContent = obj.getContent(); // this uses the new ISO-8859-1 encoding
			obj.setContent(newContent, "UTF-8"); // this now changes the text encoding to UTF-8
			
			// The extension is removed before the first '.' because writeFile appends ".xml". A
			// '.' in a folder name would cut the path early.
			int i = objPath.indexOf('.');
		    writeFile((i == -1) ? objPath : objPath.substring(0, i), obj);
		}
		return error;
	}

}
