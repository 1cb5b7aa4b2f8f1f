package com.norlabex.common.repository;

/**
 * The version history of a repository item, reached from its root version.
 */
public interface IVersionHistory {

	/**
	 * @return the first version of the history
	 */
	public IVersion getRootVersion();

	/**
	 * @return the revision string of the current version, or null
	 */
	public String getCurrentVersion();

	/**
	 * @return the labels used in this history; may be null
	 */
	public String[] getVersionLabels();
}
