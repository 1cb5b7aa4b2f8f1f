/*
 * Imports the contents of a jar, opened once at construction, into the inherited repository as a
 * single file, a directory, a module, a whole repository, or a release of nested module jars. The
 * bulk paths share mutable state. prepareToDealWithFiles resets the target, the source prefix and
 * the dirs, files and modules maps. inspectEntry fills them from scanned entries, and
 * dealWithFiles then imports files and creates packages, with checkForMatchingDir and
 * checkForMatchingFile handling ancestors first. Manifest attributes supply the import type, the
 * importable module names and the meta information.
 */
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public abstract class JarImportSource extends AbstractImportSource {

	/**
	 * The jar read by every method; importRelease replaces it with each extracted module jar in
	 * turn and leaves it closed.
	 */
	private JarFile jarFile;
	/**
	 * Prefix of the jar's metadata directory; the scanning import paths skip entries under it.
	 */
	private static final String MANIFEST = "META-INF/";
	/**
	 * Repository path that imported entries go under; prepareToDealWithFiles makes it start with
	 * "/", while importFile(String, String) sets it unchanged.
	 */
	private String targetDir;
	/**
	 * Entry-name prefix produced by fixSourceDir, such as "src/"; checkForMatchingDir and
	 * checkForMatchingFile stop their walk when they reach it.
	 */
	private String fixedSourceDir;
	/**
	 * Directory entries keyed by full name including the trailing slash, e.g. "src/a/".
	 */
	private Map dirs;
	/**
	 * File entries keyed by name without the last extension, e.g. "src/a/b.txt" under "src/a/b"; a
	 * later entry with the same key replaces an earlier one.
	 */
	private Map files;
	/**
	 * Names of root-level entries recorded by inspectEntry, cut at the first dot.
	 */
	private List modules;
	/**
	 * Path the jar was opened from; importRelease also uses it as the prefix of each extracted
	 * module jar's file name.
	 */
	private String jarLocation;
	
	/**
	 * Opens the jar immediately, so an unreadable location fails here with an IOException.
	 */
	public JarImportSource(String jarLocation) throws IOException {
		super();
		this.jarLocation = jarLocation;
		jarFile = new JarFile(this.jarLocation);
	}
	
	/**
	 * Records one scanned entry into dirs or files; prepareToDealWithFiles must run first so the
	 * maps exist.
	 */
	private void inspectEntry(JarEntry je) {
		String name = je.getName();
		// A name without "/" lies at the jar root, and its text before the first dot is taken as a
		// module name, e.g. "core.xml" gives "core".
		if (name.indexOf('/') == -1) {
			String moduleName = name.substring(0, name.indexOf('.'));
			modules.add(moduleName);
		}
		if (je.isDirectory()) {
			dirs.put(je.getName(), new Entry(je));
		}
		else {
			String extensionlessName;
			// Only the last dot counts: "a/b.tar.gz" is keyed "a/b.tar".
			int indexOfDot = name.lastIndexOf(".");
			if (indexOfDot >= 0)
				extensionlessName = name.substring(0, indexOfDot);
			else
				extensionlessName = name;
			files.put(extensionlessName, new Entry(je));
		}
	}
	
	/**
	 * Resets all per-import state, so maps from an earlier import are dropped; importModule,
	 * importDirectory, importRepository and importRelease (once per module jar) call it before
	 * scanning.
	 */
	private void prepareToDealWithFiles(String sourceDir, String targetDir) {
		if (!targetDir.startsWith("/"))
			targetDir = "/".concat(targetDir);
		this.targetDir = targetDir;
		fixedSourceDir = fixSourceDir(sourceDir);
		dirs = new HashMap();
		files = new HashMap();
		modules = new ArrayList();

	}
	
	/**
	 * Imports every collected file, then creates packages for directories not yet handled. Each
	 * imported file adds one status item to items, and the items are returned wrapped in a result;
	 * directory creation adds no item and its failures are only printed.
	 */
	private ImportExportResponseResult dealWithFiles(List items) {
		Set keys = files.keySet();
		Iterator keyIter = keys.iterator();
		while (keyIter.hasNext()) {
			String fileName = (String) keyIter.next();
			// Handles the key's ancestors, and any file sharing a directory's name, before this
			// file, so parent packages and same-named files come first.
			checkForMatchingDir(fileName, items);
			Entry entry = (Entry) files.get(fileName);
			// The ancestor walk may already have imported this entry.
			if (!entry.dealtWith) {
				String status = importFile(entry);
				ImportExportStatusItem item = new ImportExportStatusItem(entry.je.getName(), status);
				items.add(item);
				entry.dealtWith = true;
			}
		}
		keys = dirs.keySet();
		keyIter = keys.iterator();
		while (keyIter.hasNext()) {
			String dirName = (String) keyIter.next();
			Entry entry = (Entry) dirs.get(dirName);
			if (!entry.dealtWith) {
				// Directory entry names end in "/". The trailing slash is dropped and targetPath maps
				// the rest: "a/b/" becomes package "/a/b" for the target "/", targetDir + "/b" otherwise.
				String finalSlashRemoved = dirName.substring(0, dirName.length() - 1);
				
				try {
					createDirectory(targetPath(finalSlashRemoved));
				} catch (GTRepositoryException e) {
					e.printStackTrace();
				}
				entry.dealtWith = true;
			}
		}
		return new ImportExportResponseResult(items);
	}
	
	/**
	 * Maps a source entry path to the repository: under targetDir with its first segment replaced,
	 * unless the target is "/" (as checkForMatchingFile does).
	 */
	private String targetPath(String name) {
		if (targetDir.equals("/"))
			return "/".concat(name);
		// e.g. with targetDir "/lib", "src/a" gives "/lib/a" and "src" gives "/lib".
		int firstSlash = name.indexOf("/");
		return targetDir.concat(firstSlash == -1 ? "" : name.substring(firstSlash));
	}
	
	/**
	 * Creates dirName after recursively creating each missing ancestor, stopping at the first one
	 * that exists; e.g. "/m/a/b" with only "/m" present creates "/m/a" and then "/m/a/b".
	 */
	private void createDirectory(String dirName) throws GTRepositoryException {
		if (!repository.exists(dirName)) {
			int lastSlash = dirName.lastIndexOf("/");
			String parent = dirName.substring(0, lastSlash);
			createDirectory(parent);
			repository.createPackage(dirName);
		}
	}
	
	/**
	 * Imports the module whose descriptor is the root entry moduleName + ".xml" and whose content
	 * lies under moduleName + "/". Only a null or empty name is rejected.
	 */
	public ImportExportResponseResult importModule(String moduleName) {
		if (moduleName == null || "".equals(moduleName))
			throw new IllegalArgumentException("Illegal argument");
		try {
			// A failure to create the package is only printed, and the import goes on.
			if (!repository.exists(moduleName))
				repository.createPackage(moduleName);
		} catch (GTRepositoryException err) {
			err.printStackTrace();
		}
		prepareToDealWithFiles(moduleName, moduleName);
		boolean foundModuleFile = false;
		Enumeration entriesEnum = jarFile.entries();
		while(entriesEnum.hasMoreElements()) {
			JarEntry je = (JarEntry) entriesEnum.nextElement();
			if (je.getName().equals(moduleName + ".xml")) {
				try {
					// A descriptor imported here must not be replaced by the minimal one after the
					// loop.
					if (importModuleFile(moduleName, jarFile.getInputStream(je)))
						foundModuleFile = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				// The descriptor entry is never collected, so it is not imported again as an
				// ordinary file.
				continue;
			}
			// fixedSourceDir is moduleName + "/" here, so only the module's own entries are kept,
			// e.g. "core/x.txt" for "core".
			if (je.getName().startsWith(fixedSourceDir)) {
				if (!je.getName().startsWith(MANIFEST))
				{
					inspectEntry(je);
				}
			}
		}
		if (foundModuleFile == false)
			createModuleFile("/" + moduleName);

		List items = new ArrayList();
		
		
		return dealWithFiles(items);
	}
	
	/**
	 * Scans all entries linearly for an exact, non-directory name match and returns null when none
	 * matches.
	 */
	private JarEntry findFileEntry(String fileName) {
        Enumeration entriesEnum = jarFile.entries();
        JarEntry je = null;
        while (entriesEnum.hasMoreElements()) {
            JarEntry candidate = (JarEntry) entriesEnum.nextElement();
            if (candidate.getName().equals(fileName) && !candidate.isDirectory()) {
                je = candidate;
                break;
            }
        }
        return je;

    }
    
    /**
     * Imports one entry into targetDestination and reports it in a single-item result keyed by
     * sourceFile as passed. A leading slash on sourceFile is ignored, and a missing entry yields
     * "Failure".
     */
    public ImportExportResponseResult importFile(String sourceFile, String targetDestination) {
        if (sourceFile == null || targetDestination == null || sourceFile.equals(""))
            throw new IllegalArgumentException("Illegal argument");
        String result = null;
        // targetDir is taken as given, without the leading-slash normalization of
        // prepareToDealWithFiles, and stays set for later calls.
        this.targetDir = targetDestination;
        String fixedSourceFile;
        if (sourceFile.startsWith("/"))
            fixedSourceFile = sourceFile.substring(1);
        else
            fixedSourceFile = sourceFile;
            
        JarEntry je = findFileEntry(fixedSourceFile);
        if (je == null)
            result = "Failure";
        else
            result = importSingleFile(je);
        
        ImportExportStatusItem item = new ImportExportStatusItem(sourceFile, result);
        List list = new ArrayList();
        list.add(item);
        return new ImportExportResponseResult(list);
    }
    
    /**
     * Returns "Success", "Ignored" when the overwrite hook declines, or "Failure" on any
     * exception, which is printed.
     */
    private String importSingleFile(JarEntry je) {
        InputStream is = null;
        try {
            is = jarFile.getInputStream(je);
            String filename = je.getName();
            int index = filename.lastIndexOf('.');
            int lastSlash = filename.lastIndexOf("/"); 
            // This name starts with a slash, so "d/x.txt" and a root-level "x.txt" both give "/x"
            // and targetDir plus name forms a path. A name with no dot keeps its full path.
            String name = (index == -1 ? filename : "/" + filename.substring(lastSlash + 1, index));
            String extension = (index == -1 ? "" : filename.substring(index + 1));
            
            // The whole entry is read before the overwrite hook is asked, so a declined file still
            // costs a full read.
            byte[] contents = ImportUtilities.readFile(is);
                if (!proceedWithFileOverWrite(filename))
                	return "Ignored";

                // A binary entry is not stored as an object: its name with extension and its bytes
                // become the "binaryName" and "binaryContent" properties of targetDir itself.
                if (ImportUtilities.isBinary(extension)) {
                    String namePropertyName = filename.substring(lastSlash+1);
                    TextProperty nameProperty = new TextProperty(namePropertyName);
                    BinaryProperty binaryProperty = new BinaryProperty(contents);
                    
                    repository.setProperty(targetDir, "binaryName", nameProperty);
                    repository.setProperty(targetDir, "binaryContent", binaryProperty);
                    itemImported(filename);                    
                }
                else {
                	// e.g. entry "d/x.txt" with targetDir "/p" goes to "/p/x".
                	String fileToImport = targetDir.concat(name);
                    if (repository.exists(fileToImport)) {
                        dealWithFileOverWrite(fileToImport, "");                    
                        // A versioned target object is checked out before it is overwritten.
                        RepositoryEntry repEntry = repository.getInfo(fileToImport);
                        if (repEntry.isVersioned() && !repEntry.isCheckedOut())
                            repository.checkout(fileToImport, true);
                    }
                    IRepositoryObject object = ImportUtilities.createTextObject(name, contents, extension);
                	repository.putObject(fileToImport, object);
                	itemImported(fileToImport);
                }
            
            
        }
        catch (Exception e) {
            e.printStackTrace();
            return "Failure";
        } 
        finally {
            close(is);
        }        
        return "Success";        
    }	
	
	
	
	/**
	 * Turns a source directory into an entry-name prefix. "/" and "" give "", which every entry
	 * matches; otherwise a leading slash is dropped and a trailing one ensured, so "/src" and
	 * "src" both give "src/".
	 */
	private String fixSourceDir(String dir) {
		if (dir.equals("/") || dir.equals(""))
			return "";
		String newName = dir;
		if (dir.startsWith("/"))
			newName = dir.substring(1);
		if (!dir.endsWith("/"))
			newName = newName + "/";
		return newName;
	}
	
	/**
	 * Imports one collected file entry and returns "Success", "Ignored" when the overwrite hook
	 * declines, or "Failure" on a repository or I/O error. The item goes to itemImported before
	 * anything is read, and other runtime exceptions propagate.
	 */
	private String importFile(Entry entry) {
		itemImported(entry.je.getName());
		InputStream is = null;
		try {
			String filename = entry.je.getName();
			int index = filename.lastIndexOf('.');
			String name = (index == -1 ? filename : filename.substring(0, index));
			String extension = (index == -1 ? "" : filename.substring(index + 1));
			is = jarFile.getInputStream(entry.je);
			byte[] contents = ImportUtilities.readFile(is);
			String importName = name;
			// Unless the target is the root, the entry's first segment is replaced by targetDir:
			// with "/lib", "src/a/b.txt" gives importName "/a/b" and target "/lib/a/b". A name
			// with no slash is kept whole.
			if (!targetDir.equals("/")) {
				int firstSlash = name.indexOf("/") + 1;
				importName = name.substring(firstSlash);
				if (!targetDir.endsWith("/"))
					importName = "/".concat(importName);
			}
			// The overwrite hook sees the entry name with a leading slash, not the repository
			// path.
			String slashPrependedFilename = "/".concat(filename);
            if (!proceedWithFileOverWrite(slashPrependedFilename))
            	return "Ignored";
			
			// Versioned target objects must be checked out before they are overwritten. A lookup
			// failure just means there is nothing to check out.
			RepositoryEntry repEntry = null;
			try {
				repEntry = repository.getInfo(targetDir.concat(importName));
			}
			catch (GTRepositoryException err) {
				;
			}
			if (repEntry != null) {
				if (repEntry.isVersioned() && !repEntry.isCheckedOut()) {
					repository.checkout(targetDir.concat(importName), true);
				}
			}
			// A binary file becomes two properties on its enclosing package: for target
			// "/lib/a/logo" with extension "png", "binaryName" "logo.png" and "binaryContent" go
			// on "/lib/a".
			if (ImportUtilities.isBinary(extension)) {
				int finalSlash = importName.lastIndexOf("/");
				String namePropertyName = importName.substring(finalSlash + 1).concat(".").concat(extension);
				importName = importName.substring(0, finalSlash);
                TextProperty nameProperty = new TextProperty(namePropertyName);
                BinaryProperty binaryProperty = new BinaryProperty(contents);
                repository.setProperty(targetDir + importName, "binaryName", nameProperty);
                repository.setProperty(targetDir + importName, "binaryContent", binaryProperty);
			} 
			else {
				String fileToImport = targetDir.concat(importName);
                if (repository.exists(fileToImport))
                	dealWithFileOverWrite(fileToImport, "");
                // The text object is built from the full extensionless entry name, e.g. "src/a/b",
                // not from importName.
                IRepositoryObject object = ImportUtilities.createTextObject(name, contents, extension);
                repository.putObject(fileToImport, object);
			}
		}
        catch (GTRepositoryException e) {
            e.printStackTrace();
            return "Failure";
        }
        catch(IOException ioe) {
        	ioe.printStackTrace();
        	return "Failure";
        }
		finally {
			close(is);
		}
        
		return "Success";
	}
	
	/**
	 * Pairs a jar entry with a flag, so each entry is imported or created at most once, by
	 * whichever of dealWithFiles, checkForMatchingDir or checkForMatchingFile reaches it first.
	 */
	private class Entry {
		JarEntry je;
		boolean dealtWith;
		Entry(JarEntry je) {
			this.je = je;
			this.dealtWith = false;
		}
		
	}
	
	/**
	 * Imports a release jar whose non-metadata ".jar" entries are module jars. Each is extracted
	 * to disk and then opened in turn; its root "<name>.xml" is the descriptor and its other
	 * non-metadata entries become content under "/<name>". Items from all modules are merged into
	 * one result, and I/O errors during extraction are only printed.
	 */
	public ImportExportResponseResult importRelease() {
		List items = new ArrayList();
		Enumeration releaseEntries = jarFile.entries();
		List modules = new ArrayList();
		// extract each nested module jar to a file named after the release jar
		while (releaseEntries.hasMoreElements()) {
			JarEntry je = (JarEntry) releaseEntries.nextElement();
			if (je.getName().startsWith(MANIFEST))
				continue;
			if (!je.getName().endsWith(".jar"))
				continue;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = jarFile.getInputStream(je);
				String moduleJarName = je.getName();
				// moduleJarFile rejects a name that would land outside the release jar's directory
				// before the name is recorded, so such an entry is never imported.
				File f = moduleJarFile(moduleJarName);
				modules.add(moduleJarName);
				fos = new FileOutputStream(f);
				int len;
				byte[] buffer = new byte[4096];
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
			finally {
				close(fos);
				close(is);
			}
		}
		try {
			// jarFile is reassigned below, so the release jar is closed first; after this point
			// only module jars are read.
			jarFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Iterator moduleIter = modules.iterator();
		while (moduleIter.hasNext()) {
			String moduleJarName = (String) moduleIter.next();
			try {
				jarFile = new JarFile(jarLocation + moduleJarName);
				Enumeration moduleEntries = jarFile.entries();
				String name = moduleJarName;
				int dot = name.lastIndexOf(".");
				// Entry names end in ".jar", so a dot exists: "core.jar" gives "core" and package
				// "/core".
				String extensionlessName = name.substring(0, dot);
				String slashPrependedExtensionlessName = "/".concat(extensionlessName);
				// Fresh state per module: fixedSourceDir becomes "core/" and targetDir "/core".
				prepareToDealWithFiles(slashPrependedExtensionlessName, slashPrependedExtensionlessName);
				boolean foundModuleFile = false;
				while(moduleEntries.hasMoreElements()) {
					JarEntry jer = (JarEntry) moduleEntries.nextElement();
					if (jer.getName().equals(extensionlessName + ".xml")) {
						InputStream jist = jarFile.getInputStream(jer);
						if (importModuleFile(extensionlessName, jist))
							foundModuleFile = true;
						close(jist);
						continue;
					}
					// Unlike importModule, every non-metadata entry is collected, not just those
					// under fixedSourceDir.
					if (!jer.getName().startsWith(MANIFEST))
						inspectEntry(jer);
				}
			
				try {
					if (!repository.exists(slashPrependedExtensionlessName))
						repository.createPackage(slashPrependedExtensionlessName);
				} catch (GTRepositoryException err) {
					err.printStackTrace();
				}
				if (foundModuleFile == false)
					createModuleFile(slashPrependedExtensionlessName);
				ImportExportResponseResult result = importJarModule(slashPrependedExtensionlessName);
				items.addAll(result.getItems());
				jarFile.close();
				File moduleJarFile = new File(jarLocation + moduleJarName);
				// Each extracted module jar is deleted once its import is done, or closed and
				// deleted when an IOException ends it.
				moduleJarFile.delete();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				close();
				new File(jarLocation + moduleJarName).delete();
			}
		}
		
		return new ImportExportResponseResult(items);
	}
	
	/**
	 * Resolves where a nested module jar is extracted: jarLocation + moduleJarName must
	 * canonicalize to a path inside the directory holding the release jar, or an IOException is
	 * thrown. The separator appended to basePath stops a sibling such as "/data2" from passing as
	 * inside "/data".
	 */
	private File moduleJarFile(String moduleJarName) throws IOException {
		File f = new File(jarLocation + moduleJarName);
		String basePath = new File(jarLocation).getAbsoluteFile().getParentFile().getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		if (!f.getCanonicalPath().startsWith(basePath))
			throw new IOException(moduleJarName + " is not a valid module jar entry name.");
		return f;
	}

	/**
	 * Null-tolerant close whose failure is printed, not thrown, so it can sit in finally blocks.
	 */
	private void close(InputStream is) {
		if (is != null)
			try {
				is.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
	}

	/**
	 * Same as the input-stream close, for the extraction output stream.
	 */
	private void close(FileOutputStream os) {
		if (os != null)
			try {
				os.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
	}

	/**
	 * Makes sure the module's package exists, then imports the entries collected for it; a
	 * creation failure is only printed.
	 */
	private ImportExportResponseResult importJarModule(String name) {
		try {
			if (!repository.exists(name))
				repository.createPackage(name);
		} catch (GTRepositoryException err) {
			err.printStackTrace();
		}
		return dealWithFiles(new ArrayList());
		
	}
	
	/**
	 * Drops from files each key equal to a recorded module name, such as the "core" key of a root
	 * "core.xml".
	 */
	private void removeModuleMetaFiles() {
		Iterator iter = modules.iterator();
		while (iter.hasNext()) {
			String moduleName = (String) iter.next();
			files.remove(moduleName);
		}
	}
	
	/**
	 * Imports the whole jar into the repository root. Each root-level entry is read as the
	 * descriptor of the module named by its text before the first dot, with a minimal descriptor
	 * created when that import fails. Every other non-metadata entry keeps its path, so "a/b.txt"
	 * goes to "/a/b".
	 */
	@Override
	public ImportExportResponseResult importRepository() {
		prepareToDealWithFiles("/", "/");
		Enumeration entriesEnum = jarFile.entries();
		while(entriesEnum.hasMoreElements()) {
			JarEntry je = (JarEntry) entriesEnum.nextElement();
			String name = je.getName();
			if (name.indexOf('/') == -1) {
				String moduleName = name.substring(0, name.indexOf('.'));
				InputStream jis = null;
				try {
					jis = jarFile.getInputStream(je);
					if (!importModuleFile(moduleName, jis))
						createModuleFile("/" + moduleName);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					close(jis);
				}
				continue;
			}
			if (name.startsWith(MANIFEST))
				continue;
			inspectEntry(je);
		}
		removeModuleMetaFiles();
		List items = new ArrayList();
		ImportExportResponseResult result = dealWithFiles(items);
			
		Iterator iter = modules.iterator();
		while (iter.hasNext()) {
			String moduleName = (String) iter.next();
			JarEntry je = jarFile.getJarEntry(moduleName.concat(".xml"));
			if (je != null) {
				try {
					importModuleFile(moduleName, jarFile.getInputStream(je));
				} catch (IOException ioe) {
					ImportExportStatusItem item = new ImportExportStatusItem(moduleName.concat(".xml"), "Failure");
					result.getItems().add(item);
				}
			}
			else {
				createModuleFile("/".concat(moduleName));
			}
		}
		return result;
		
	}
	
    /**
     * Stores a descriptor stream as the "content" text property of package "/" + name, creating
     * the package if needed and checking it out when versioned. Bytes are decoded as ISO-8859-1,
     * one character per byte. Any exception gives false, which callers treat as no descriptor; the
     * stream is left for the caller to close.
     */
    private boolean importModuleFile(String name, InputStream is) {
        try {
            String modulePath = "/" + name;
            byte[] contents = ImportUtilities.readFile(is);
            String stringContent = new String(contents, "ISO-8859-1");
            IProperty value = new TextProperty(stringContent);
            if (!repository.exists(modulePath))
                repository.createPackage(modulePath);
            if (repository.getInfo(modulePath).isVersioned())
            	repository.checkout(modulePath, true);
            repository.setProperty(modulePath, "content", value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
	
	/**
	 * Imports entries under sourceDir into targetDir, with the entry's first path segment replaced
	 * by targetDir: sourceDir "/src" and targetDir "lib" send "src/a/b.txt" to "/lib/a/b".
	 * sourceDir "/" collects every entry.
	 */
	public ImportExportResponseResult importDirectory(String sourceDir, String targetDir) {
		if (sourceDir == null || targetDir == null || sourceDir.equals(""))
			throw new IllegalArgumentException("Illegal argument");

		List items = new ArrayList();

		prepareToDealWithFiles(sourceDir, targetDir);
		
		Enumeration entriesEnum = jarFile.entries();
		while(entriesEnum.hasMoreElements()) {
			JarEntry je = (JarEntry) entriesEnum.nextElement();
			if (je.getName().startsWith(fixedSourceDir)) {
				if (!je.getName().startsWith(MANIFEST))
				{
					inspectEntry(je);
				}
			}
		}

        return dealWithFiles(items);
	}

	/**
	 * Text before the last slash, or "" when there is none: "a/b/c" gives "a/b".
	 */
	private String getParent(String path) {
		int lastSlash = path.lastIndexOf("/");
		
		String parent = "";
		if (lastSlash >= 0) 
			parent = path.substring(0, lastSlash);
		return parent;
	}
	
	/**
	 * Given a file key, first walks its ancestors through checkForMatchingFile. If a directory of
	 * the same name exists ("a/b" beside "a/b/"), the file is imported before the directory is
	 * marked done, and a package is created only when no such file exists. The walk stops at the
	 * source prefix or an empty name.
	 */
	private void checkForMatchingDir(String filename, List items) {
		if (fixedSourceDir.equals(filename + "/") || filename.length() == 0)
			return;
		String parent = getParent(filename);
		String postpendedSlashFilename = filename.concat("/");
		checkForMatchingFile(parent, items);
		if (dirs.containsKey(postpendedSlashFilename)) {
			Entry fEntry = (Entry) files.get(filename);
			if (fEntry != null) {
				if (!fEntry.dealtWith) {
					fEntry.dealtWith = true;
					String result = importFile(fEntry);
					ImportExportStatusItem item = new ImportExportStatusItem(fEntry.je.getName(), result);
					items.add(item);
				}
			}
			Entry dEntry= (Entry) dirs.get(postpendedSlashFilename);
			if (!dEntry.dealtWith) {
				dEntry.dealtWith = true;
				if (fEntry == null) {
					try {
						if (!repository.exists(targetPath(filename))) {
							repository.createPackage(targetPath(filename));
						}
					} catch (GTRepositoryException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Given a directory name without a slash, handles its ancestors first. If a file shares the
	 * name ("a.txt" beside "a/"), the file is imported and the directory marked done without a
	 * package of its own. Otherwise a directory that has its own entry gets a package if missing,
	 * while one known only from deeper paths gets none here.
	 */
	private void checkForMatchingFile(String dirName, List items) {
		if (fixedSourceDir.equals(dirName + "/") || dirName.length() == 0)
			return;
		String parent = getParent(dirName);
		if (files.containsKey(dirName)) {
			checkForMatchingDir(parent, items);
			
			Entry fEntry = (Entry) files.get(dirName);
			if (!fEntry.dealtWith) {
				fEntry.dealtWith = true;
				String result = importFile(fEntry);
				ImportExportStatusItem item = new ImportExportStatusItem(fEntry.je.getName(), result);
				items.add(item);
			}
			Entry dEntry = (Entry) dirs.get(dirName + "/");
			if (dEntry != null && !dEntry.dealtWith) {
				dEntry.dealtWith = true;
			}
		}
		else {
			checkForMatchingFile(parent, items);
			Entry dEntry = (Entry) dirs.get(dirName + "/");
			if (dEntry != null) {
				if (!dEntry.dealtWith) {
					dEntry.dealtWith = true;
					// With targetDir "/lib", "src/a" gives "/lib/a"; with "/" it gives "/src/a".
					int firstSlash = 0;
					if (!targetDir.equals("/")) {
						firstSlash = dirName.indexOf("/");
						if (firstSlash == -1)
							firstSlash = 0;
					}
					String packageImportDir = targetDir.concat(dirName.substring(firstSlash));
					try {
						if (!repository.exists(packageImportDir)) {
							repository.createPackage(packageImportDir);
						}
					} catch (GTRepositoryException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Closes the current jarFile, printing rather than throwing any failure.
	 */
	public void close() {
		try {
			jarFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Parses comma-separated module=label pairs into module names: "core=1,ui=2" gives [core, ui].
     * Each token must contain "=", since an index of -1 makes substring throw.
     */
    List parseReleasedModules(String value) {
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        List parsed = new ArrayList();
        while (tokenizer.hasMoreTokens()) {
            String moduleWithLabel = tokenizer.nextToken();
            int equalsIndex = moduleWithLabel.indexOf('=');
            String module = moduleWithLabel.substring(0, equalsIndex);
            parsed.add(module);
        }
        return parsed;
    }
    
    /**
     * Splits on commas; StringTokenizer drops empty tokens, so "a,,b" gives [a, b].
     */
    List parseExportedModules(String value) {
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        List parsed = new ArrayList();
        while(tokenizer.hasMoreTokens()) {
            String module = tokenizer.nextToken();
            parsed.add(module);
        }
        return parsed;
    }
    
    /**
     * Reads module names from the manifest attribute chosen by the import type: "ModuleExport"
     * reads "ExportedModule" and any other type reads "ReleasedModules". Returns null when there
     * is no type, and an empty array when the attribute is missing or the manifest cannot be read.
     */
    public String [] getImportableModuleNames() {
        List modules = new ArrayList();
        String desiredType = getImportType();
        if (desiredType == null)
            return null;
        if (desiredType.equals("ModuleExport"))
            desiredType = "ExportedModule";
        else
            desiredType = "ReleasedModules";
    	try {
    		Manifest manifest = jarFile.getManifest();
    		Attributes attribs = manifest.getMainAttributes();
    		Attributes.Name key = new Attributes.Name(desiredType);
    		String value = (String) attribs.get(key);
    		if (value != null) {
                if (desiredType.equals("ReleasedModules"))
                    modules.addAll(parseReleasedModules(value));
                else {
                    if (value.indexOf(',') != -1)
                        modules.addAll(parseExportedModules(value));
                    else
                        modules.add(value);
                }
    		}
    	}
    	catch(IOException e) {
    		;
    	}
    	return (String []) modules.toArray(new String[0]);
    }
    
	/**
	 * The manifest's main "Type" attribute, or null when the jar has no manifest, lacks the
	 * attribute, or cannot be read.
	 */
	public String getImportType() {
		try {
			Manifest mf = jarFile.getManifest();
			if (mf == null)
				return null;
			Attributes attribs = mf.getMainAttributes();
			Attributes.Name key = new Attributes.Name("Type");
			return (String) attribs.get(key);
		}
		catch (IOException ioe) {
			return null;
		}
	}
	
	
	/**
	 * Copies every main manifest attribute into a MetaString of name and value; no manifest or a
	 * read error gives an empty array.
	 */
	public MetaString [] getMetaInformation() {
		List metaData = new ArrayList();
		
		try {
			Manifest manifest = jarFile.getManifest();
			if (manifest == null)
				return new MetaString[0];
			Attributes attribs = manifest.getMainAttributes();
			Set entrySet = attribs.entrySet();
			Iterator iter = entrySet.iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Attributes.Name key = (Attributes.Name)entry.getKey();
				String value = (String)entry.getValue();
				MetaString metaString = new MetaString(key.toString(), value);
				metaData.add(metaString);
			}
			
		}
		catch (IOException ioe) {
			;
		}
		return (MetaString []) metaData.toArray(new MetaString[0]);
	}
}
