/*
 * Wraps a single java.io.File with no layering: reads and writes use the same path, and the
 * layered-tree methods return null or do nothing. getParentFile and listFiles build new wrappers
 * on each call, so no state is shared between them.
 */
package com.norlabex.repository.filesystem;

import java.io.File;

public class SimpleFile extends AbstractFile
{

	private File implementor;

	public SimpleFile(IFile parent, String childFileName)
	{
		// Resolves childFileName against the parent's getFile, which for a layered parent is the
		// writeable copy when one exists, else the read-only one.
		implementor = new File(parent.getFile(), childFileName);
	}

	public SimpleFile(String fileName)
	{
		implementor = new File(fileName);
	}

	public SimpleFile(File file)
	{
		implementor = file;
	}

	public File getFile()
	{
		return implementor;
	}

	public File getOutputFile()
	{
		return getFile();
	}

	public boolean exists()
	{
		return getFile().exists();
	}

	public String getName()
	{
		return getFile().getName();
	}

	public IFile getParentFile()
	{
		return new SimpleFile(getFile().getParentFile());
	}

	public long length()
	{
		return getFile().length();
	}

	public boolean mkdirs()
	{
		return getFile().mkdirs();
	}

	public IFile[] listFiles()
	{
		File[] files = getFile().listFiles();
		// File.listFiles gives null for a non-directory or an I/O error; that becomes an empty
		// array here, unlike list below, which passes null through.
		if (files != null)
		{
			IFile[] results = new IFile[files.length];
			for (int i = 0; i < files.length; i++)
			{
				results[i] = new SimpleFile(files[i]);
			}
			return results;
		}
		return new IFile[0];
	}

	public boolean delete()
	{
		return getFile().delete();
	}

	public boolean renameTo(IFile dstFile)
	{
		// Renames onto dstFile's getFile, not its getOutputFile.
		return getFile().renameTo(dstFile.getFile());
	}

	public boolean mkdir()
	{
		return getFile().mkdir();
	}

	public String[] list()
	{
		return getFile().list();
	}

	public String getPath()
	{
		return getFile().getPath();
	}

	@Override
	public File getWriteableRoot()
	{
		return null;
	}

	@Override
	public File getReadableRoot()
	{
		return null;
	}

	@Override
	public String getPathRelativeToBase()
	{
		return null;
	}

	@Override
	public IFile getIFile(String relativePath)
	{
		return null;
	}

	@Override
	public void delete(String name)
	{
	}

}
