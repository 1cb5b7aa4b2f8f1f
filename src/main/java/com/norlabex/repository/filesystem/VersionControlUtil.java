package com.norlabex.repository.filesystem;

import com.norlabex.repository.GTRepositoryException;

import java.io.IOException;

public class VersionControlUtil
{
	/**
	 * Get the canonical path representation of this file object; i.e. take into
	 * account any symbolic links.
	 * 
	 * @return String the canonical path representation of this file object
	 * 
	 * @exception GTRepositoryException --
	 *                couldn't get canonical path for object
	 */
	public static String getCanonicalPath(IFile file) throws GTRepositoryException
	{
		String path = null;

		try
		{
			path = file.getFile().getCanonicalPath();
		}
		catch (IOException ioe)
		{
			throw new GTRepositoryException(ioe);
		}

		return path;
	}
}
