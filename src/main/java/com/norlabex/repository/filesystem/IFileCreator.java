package com.norlabex.repository.filesystem;

import java.io.File;

/**
 * Factory for IFiles - allows the base file system directory
 * location to be a different one to the one used by the repository.
 */
public interface IFileCreator {
	/**
	 * Creates a IFile for the given file.
	 * @param file The file to base the new IFile on
	 * @return Return a IFile implementation
	 */
	IFile createFile(File file);
	
	/**
	 * Create an instance of IFile based on the given path relative from the
	 * parent IFile
	 * @param parent The parent IFile to base the new IFile on
	 * @param childRelativePath The new file name relative to the parent parameter
	 * @return Returns an implementation of the IFile
	 */
	IFile createFile(IFile parent, String childRelativePath);
}
