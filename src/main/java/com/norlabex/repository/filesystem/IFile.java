package com.norlabex.repository.filesystem;

import java.io.File;

/**
 * Common interface for the files of the repository. This helps application code transparently use
 *            hidden directories.
 *
 */
public interface IFile {
	
	/**
	 * Retrieve an object which represents a file with the location <code>path</code> relative to this <code>IFile</code>
	 * The object must be returned even if the file does not exist or is marked hidden which is what differentiates it from
	 * the IFile objects returned by {@link #listFiles()}
	 */
	public IFile getIFile(String relativePath);
	
	/**
	 * Delete the file identified by <code>path</code>
	 */
	public void delete(String path);

	/**
	 * Retrieve the abstract File object which defines the location for reading or writing the content of this IFile
	 */
	public File getOutputFile();
	
	/**
	 * Retrieve the abstract File object which defines the location for reading the content of this IFile
	 */
	public File getFile();
	
	/**
	 * @see File#getAbsolutePath()
	 */
	public String getAbsolutePath();
	
	/**
	 * @see File#exists()
	 */
	public boolean exists();

	/**
	 * @see File#isFile()
	 */
	public boolean isFile();
	
	/**
	 * @see File#getName()
	 */
	public String getName();
	
	/**
	 * @see File#isDirectory()
	 */
	public boolean isDirectory();
	
	/**
	 * @see File#getParentFile()
	 */
	public IFile getParentFile();
	
	/**
	 * @see File#length()
	 */
	public long length();
	
	/**
	 * @see File#mkdirs()
	 */
	public boolean mkdirs();
	
	/**
	 * @see File#listFiles()
	 */
	public IFile[] listFiles();
		
	/**
	 * @see File#delete()
	 */
	public boolean delete();
		
	/**
	 * @see File#renameTo(File)
	 */
	public boolean renameTo(IFile newFile);
	
	/**
	 * @see File#mkdir()
	 */
	public boolean mkdir();
	
	/**
	 * @see File#list()
	 */
	public String[] list();
	
	/**
	 * @see File#getPath()
	 */
	public String getPath();
	
	/**
	 * @return The root location that all files will be written to
	 */
	public File getWriteableRoot();
	
	/**
	 * @return The root alternative location that files can be read from
	 */
	public File getReadableRoot();
	
	/**
	 * Returns the relative path to this file from the base path, using "/"
	 * as the separator between layers. So, for example, "book/chapter1.doc"
	 * @return
	 */
	public String getPathRelativeToBase();
	
	/**
	 * @see File#isHidden()
	 */
	public boolean isHidden();	
}
