package com.norlabex.repository.filesystem;

import org.tigris.subversion.javahl.Status;

/**
 * The Class NotVersionedStatusBuilder.
 */
public class NotVersionedStatusBuilder
{

	/**
	 * Creates a status for a path that is not under version control.
	 * 
	 * @param path
	 *            the path
	 * 
	 * @return the status
	 */
	public static Status create(String path)
	{
		// Status for an unversioned path; every other field is left empty or -1.
		return new Status(path, null, -1, -1, -1, -1, null, Status.Kind.unversioned, -1, -1, -1,
				false, false, false, null, null, null, null, null, -1, false, false, null, null, null, -1, null, -1, -1,
				-1, null, null);
	}
}
