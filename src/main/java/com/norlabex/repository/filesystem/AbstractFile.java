package com.norlabex.repository.filesystem;

/**
 * Base of the repository's files: the queries that only need the File read from, taken from getFile().
 */
public abstract class AbstractFile implements IFile
{

	public String getAbsolutePath()
	{
		return getFile().getAbsolutePath();
	}

	public boolean isFile()
	{
		return getFile().isFile();
	}

	public boolean isDirectory()
	{
		return getFile().isDirectory();
	}

	public boolean isHidden()
	{
		return getFile().isHidden();
	}

	public String toString()
	{
		// getPath is used, so the text is relative when the File is. Each call asks getFile()
		// again.
		return getFile().getPath();
	}
}
