package com.norlabex.repository.importing;

import com.norlabex.common.session.gtx.ImportExportResponseResult;
import com.norlabex.common.session.gtx.ImportExportStatusItem;
import com.norlabex.common.util.importing.MetaString;
import com.norlabex.repository.BinaryProperty;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.TextProperty;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * FileSystem based import source.
 */
public abstract class FileSystemImportSource extends AbstractImportSource {
	
	/** The source directory for the import */
	private String source;
	
	/** The filter to use during import */
	private ImportFilter filter = null;
	
	public FileSystemImportSource(String source) {
		// Set the source
		this.source = source;
	}

	/** Returns an import filter instance */
	private ImportFilter getImportFilter() {
		if (filter == null) {
			filter = new ImportFilter();
		}
		
		return filter;
	}
	
	/** Imports the repository into the target */
	@Override
	public ImportExportResponseResult importRepository() {
		// A listFiles result of null, for a missing or unreadable directory, gives an empty result
		// rather than an exception.
		File dir = new File(source + "/");
		if (dir.isFile()) {
			throw new IllegalArgumentException(source + "/" + " is not a directory");
		}
		
		File[] files = dir.listFiles();
		if (files == null) {
			// Source directory doesn't exist or can't be read
			return new ImportExportResponseResult(null);
		}
		
		FileFilter filter = getImportFilter();
		
		List results = new ArrayList();
		
		for (int i = 0; i < files.length; i++) {
			if (filter.accept(files[i])) {
				// Accepted top-level plain files are skipped without a status item. Only
				// directories are imported, as modules.
				if (files[i].isDirectory()) {
					// Module names always start with '/', which createModuleFile and the source +
					// name paths depend on.
					results.addAll(importModule("/".concat(files[i].getName())).getItems());
				}
			}
			else {
				results.add(new ImportExportStatusItem("/".concat(files[i].getName()), "Ignored"));
			}
		}
		
		return new ImportExportResponseResult(results);
		
	}
	
	public String getImportType() {
		return "Undeterminable";
	}

	/** Looks for a file named moduleName.xml */
	private boolean lookForModuleFile(String moduleName) {
		File moduleFile = new File(source + moduleName + ".xml");
		FileInputStream fis = null;

		// Any exception while reading or storing counts as "not found", so the caller falls back
		// to creating a minimal module file.
		if (moduleFile.isFile() && moduleFile.exists()) {
			try {
				fis = new FileInputStream(moduleFile);
				byte[] contents = ImportUtilities.readFile(fis);

				// Get the content of the file
				String stringContent = new String(contents, "ISO-8859-1");

				IProperty value = new TextProperty(stringContent);

				// Set the property on the repository
				if (repository.getInfo(moduleName).isVersioned())
					repository.checkout(moduleName, true);
				repository.setProperty(moduleName, "content", value);
			} catch (Exception e) {
				return false;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						// nothing more to do
					}
				}
			}
		} else
			return false;
		return true;
	}
	
	/**
	 * Imports the given module into the repository.
	 * 
	 * @param moduleName the module's name
	 * @return The result of the import.
	 */
	public ImportExportResponseResult importModule(String moduleName) 
	{
		if (moduleName == null || "".equals(moduleName))
			throw new IllegalArgumentException("Module name cannot be null or empty");
		
		List items = new ArrayList();
		
		try {
			// A creation failure is printed and reported for the module, and the import then goes
			// on into a possibly missing package.
			if (!repository.exists(moduleName))
				repository.createPackage(moduleName);
		} catch (GTRepositoryException e) {
			e.printStackTrace();
			items.add(new ImportExportStatusItem(moduleName, "Failure"));
		}
		
		// Import the Module content
		if (!lookForModuleFile(moduleName)) {
			// Didn't find the module file in the source repository, 
			// creating it
			createModuleFile(moduleName);
		}
		
		// The source and destination start at the same module path, then diverge as packages are
		// renamed below.
		importDirectory(moduleName, moduleName, items);

		return new ImportExportResponseResult(items);
	}
	
	/**
     * Imports the given source directory in the given repository directory.
     * @param sourceDir
     * @param destDir
     * @param items
     */
    private void importDirectory(String sourceDir, String destDir, List items) 
    {
    	if (sourceDir == null || "".equals(sourceDir))
    		throw new IllegalArgumentException("No import path specified");

        // The source directory may have (0-n) sub-directories and (0-n) files
        
        File dir = new File(source + sourceDir);
        if (dir.isFile()) {
        	throw new IllegalArgumentException(sourceDir + " is not a directory");
        }

        File[] files = dir.listFiles();

        if (files == null) {
        	// Source directory doesn't exist or can't be read
            return;
        }

        FileFilter filter = getImportFilter();

        // Store the directories off as the files are imported first
        List dirList = new ArrayList();
        // Files are imported before directories so that a package's .xml type file is handled
        // before its directory of the same name.
        for (int i = 0; i < files.length; i++) {
            if ((files[i]).isFile()) 
            {
                String name = sourceDir + "/" + files[i].getName();
                
                String[] extension = files[i].getName().split("\\.");
                // A name with more than one dot, such as "a.b.xml", splits into more than 2 parts
                // and is reported as a failure. Only the file's own name is split, so a dot in a
                // parent directory name does not count.
                if (extension.length>2){
                	items.add(new ImportExportStatusItem(name, "Failure"));
                    continue;
                }
                else if (filter.accept(files[i])) {
                	// Import the file
            		importFile(name, destDir, items);
                }
                else {
                	items.add(new ImportExportStatusItem(name, "Ignored"));
                }            
            }
            else {
            	dirList.add(files[i]);
            }
        }

        // import the directories
        Iterator dirIter = dirList.iterator();
        while (dirIter.hasNext()) {
            File dirFile = (File) dirIter.next();
            String packageName = dirFile.getName();
            String errorName = sourceDir+"/"+packageName;
    		String[] extension = packageName.split("\\.");
            if (extension.length>2){
            	items.add(new ImportExportStatusItem(errorName, "Failure"));
                continue;
            }
        	else if (!filter.accept(dirFile)) {
            	items.add(new ImportExportStatusItem(errorName, "Ignored"));
            	continue;
            }
            if (dirFile.isDirectory()) {
            	String filename = packageName + ".xml";
            	// If a sibling "<dir>.xml" exists in any letter case, the package is named after
            	// that file up to its first dot, so it matches the type file's casing.
            	for (int i = 0; i < files.length; i++) {
            		if (filename.equalsIgnoreCase(files[i].getName())) {
            			// Remove any extra extensions
            			packageName = removeExtension(files[i].getName());
            			break;
            		}
            	}
            	File file = new File(dirFile.getAbsolutePath() + ".xml");
            	String name = destDir.concat("/").concat(packageName);
            	// A package is created explicitly only when no "<dir>.xml" exists. Otherwise the
            	// type file imported earlier defines it.
            	if (!file.exists()) {
            		// Create the Package in the repository
            		try {
						if (!repository.exists(name)) {
							repository.createPackage(name);
						}
					} catch (GTRepositoryException e) {
						e.printStackTrace();
					}
            	}
                // The source path keeps the directory's own name; only the destination uses
                // packageName, which may have been re-cased.
                importDirectory(sourceDir + "/" + dirFile.getName(), name, items);
            }
        }
        return;
    }

    private String removeExtension(String filename) {
    	// Cuts at the first dot, so "A.b.xml" gives "A". A leading dot (index 0) leaves the name
    	// unchanged.
    	int index = filename.indexOf('.');
    	if (index > 0) {
    		return filename.substring(0, index);
    	}
    	return filename;
    }
	
	/*
	 * (non-Javadoc)
	 * @see com.norlabex.common.util.importing.IImportSource#importDirectory(java.lang.String, java.lang.String)
	 */
	public ImportExportResponseResult importDirectory(String sourceDir, String destDir) 
	{
		List items = new ArrayList();
		importDirectory(sourceDir, destDir, items);
		return new ImportExportResponseResult(items);
	}
	
	/**
	 * Import a file into the given target file path.
	 * 
	 * @param sourceFile The source repository file
	 * @param targetPath The target file path to be imported into
	 * @param items The list to add items to.
	 */
	private void importFile(String sourceFile, String targetPath, List items) 
	{
		// Reported before any check, so files that later fail or are ignored are still counted as
		// imported.
		itemImported(sourceFile);
		
		// Convert the sourceFile into its path
		String fullPath = source.concat(sourceFile);
		try {
			File file = new File(fullPath);
			if (file.isDirectory()) {
				ImportExportStatusItem item = new ImportExportStatusItem(sourceFile, "Failure");
				items.add(item);
				return;
			}
			
			FileFilter filter = getImportFilter();
			if (!filter.accept(file)) {
				ImportExportStatusItem item = new ImportExportStatusItem(sourceFile, "Failure");
				items.add(item);
				return;
			}
			
			// Get the name of the file and its extension
			String filename = file.getName();
			// Splits at the last dot: "page.xml" gives name "page" and extension "xml", and a name
			// with no dot gets an empty extension.
			int index = filename.lastIndexOf('.');
			String name = (index == -1) ? filename : filename.substring(0, index);
			String extension = (index == -1) ? "" : filename.substring(index + 1);

			// Get the contents of the actual source file
			byte[] contents = null;
			InputStream fis = null;
			try {
				fis = new BufferedInputStream(new FileInputStream(file));
			} catch (FileNotFoundException fe) {
				ImportExportStatusItem item = new ImportExportStatusItem(sourceFile, "Failure");
				items.add(item);
				return;
			}
			// Get the contents as an array of bytes
			contents = ImportUtilities.readFile(fis);
			try {
				fis.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			
			// This is checked after reading, so a declined file has still been read from disk.
			if (!proceedWithFileOverWrite(sourceFile)) {
				ImportExportStatusItem item = new ImportExportStatusItem(sourceFile, "Ignored");
				items.add(item);
				return;
			}
			
			String targetFile = targetPath.concat("/").concat(name);
			
			// Check if we need to check the target out
			try {
				// The containing package has to be checked out before writing. Lookup failures are
				// ignored and the write is tried anyway.
				RepositoryEntry repEntry = repository.getInfo(targetPath);
				if (repEntry.isVersioned() && !repEntry.isCheckedOut()) {
					repository.checkout(targetPath, true);
				}
			} catch (GTRepositoryException err) {
				// ignore
			}
			
			// Binary content is stored as properties on the target package itself, not as a child
			// object named after the file.
			if (ImportUtilities.isBinary(extension)) {
				TextProperty nameProperty = new TextProperty(filename);
				BinaryProperty binaryProperty = new BinaryProperty(contents);
				repository.setProperty(targetPath, "binaryName", nameProperty);
				repository.setProperty(targetPath, "binaryContent", binaryProperty);
			}
			else {
				// Create the content for the repository object
				IRepositoryObject object = ImportUtilities.createTextObject(name, contents, extension);

				// Write the object into the repository, reporting an overwrite if it already existed
				if (repository.exists(targetFile)) {
					// The item already exists
					repository.putObject(targetFile, object);
					// The overwrite is reported only after the write has succeeded.
					dealWithFileOverWrite(sourceFile, object.getTypename());
				} 
				else {
					repository.putObject(targetFile, object);
				}
			}
			ImportExportStatusItem item = new ImportExportStatusItem(sourceFile, "Success");
			items.add(item);
		} catch (GTRepositoryException e) {
			ImportExportStatusItem item = new ImportExportStatusItem(sourceFile, "Failure");
			items.add(item);
		}
	}
	
	public ImportExportResponseResult importFile(String sourceFile, String targetPath) 
	{
		List items = new ArrayList();
		importFile(sourceFile, targetPath, items);
		return new ImportExportResponseResult(items);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norlabex.common.util.importing.IImportSource#close()
	 */
	public void close() {
		return;
	}
	
	/** Gets the names of any modules suitable for import. */
	public String[] getImportableModuleNames() {
		List names = new ArrayList();

		File dir = new File(source + "/");
		
		File[] listing = dir.listFiles();
		if (listing == null) {
			return new String[0];
		}
        
        for (int i=0;i<listing.length;i++){
            File file = listing[i];
            if (file.isDirectory())
                names.add(file.getName());
        }
        // Only directories directly under the source are candidate modules, and plain files are
        // left out.
        return (String[])names.toArray(new String[0]);
	}
	
	/**
     * Gets the release import meta information
     * @return an empty array
     */
    public MetaString[] getMetaInformation() {
        // Cannot get this info from a File System import source
        return new MetaString[0]; 
    }
	
	
	/** Method is not supported. */
	public ImportExportResponseResult importRelease() {
		throw new UnsupportedOperationException("Not supported");
	}
	
}
