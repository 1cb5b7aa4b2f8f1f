package com.norlabex.repository;

import com.norlabex.common.repository.IVersion;
import com.norlabex.common.repository.IVersionHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels array and the root version are returned exactly as they were passed in, not copied.
 */
public class VersionHistoryImpl implements IVersionHistory {

	private IVersion rootVersion;
	private String[] labels;
	private String currentVersion;

	/**
	 * Constructor.
	 * 
	 * @param rootVersion
	 *            the root version
	 * @param currentVersion
	 *            the current version
	 * @param labels
	 *            the labels from this version history
	 */
	public VersionHistoryImpl(IVersion rootVersion, String currentVersion,
			String[] labels) {
		this.rootVersion = rootVersion;
		this.currentVersion = currentVersion;
		this.labels = labels;
	}

	/**
	 * @see IVersionHistory#getRootVersion()
	 */
	public IVersion getRootVersion() {
		return rootVersion;
	}

	/**
	 * @see com.norlabex.common.repository.IVersionHistory#getVersionLabels()
	 * 
	 */
	
	public String[] getVersionLabels() {
		return labels;
	}
	
	/**
	 * @see com.norlabex.common.repository.IVersionHistory#getCurrentVersion()
	 * 
	 */
	public String getCurrentVersion() {
		return currentVersion;
	}
	
	/**
	 * Returns all versions below the root version, in depth-first order.
	 */
	public List getHistory() {
		// A new list is built on each call.
		List historyList = new ArrayList();
		populateHistory(rootVersion, historyList);
		return historyList;
	}

	/**
	 * Recursive helper method that builds the version history.
	 * 
	 *
	 * @param version
	 *            the current version
	 * @param historyList
	 *            the list to build
	 */
	protected void populateHistory(IVersion version, List historyList) {
		// The version whose revision is "root" is only a placeholder and is skipped. getRevision
		// must not return null, or this throws.
		if (!version.getRevision().equals("root")) {
			historyList.add(version);
		}
		// Recursive call for all successors
		IVersion[] successors = version.getSuccessors();
		// Null successors are tolerated here. VersionImpl itself never returns null.
		if (successors != null) {
			for (int i = 0; i < successors.length; i++) {
				// Depth-first preorder. A version reachable from two parents is added once per
				// path, so it can appear twice.
				populateHistory(successors[i], historyList);
			}
		}
	}

}
