package com.norlabex.common.repository;

/**
 * Told about each file a version control operation processes.
 */
public interface VersionControlNotificationListener {

	/**
	 * Called once for each file processed.
	 * 
	 * @param path
	 *            the workspace-relative path, with a leading separator
	 */
	public void notifyFileProcessed(String path);
}
