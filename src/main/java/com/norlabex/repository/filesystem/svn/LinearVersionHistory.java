package com.norlabex.repository.filesystem.svn;

import com.norlabex.common.repository.IVersion;
import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.repository.VersionImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Simple linear representation of version history. 
 */
public class LinearVersionHistory implements IVersionHistory {
	/** List of all versions in the history */
	private ArrayList versions = new ArrayList();
	
	/** The current version */
	private IVersion currentVersion;
	
	/** The labels for the versions */
	private HashSet labels = new HashSet();
	
	/**
	 * Adds a version to the ordered list of versions in the history
	 */
	public void addVersion(IVersion version) {
		// Order of addition is the history order, and getRootVersion relies on it. The previous
		// last version and the new one are linked, so root to successors walks the whole history.
		if (!versions.isEmpty()) {
			VersionImpl previous = (VersionImpl) versions.get(versions.size() - 1);
			previous.setRelations(previous.getPredecessors(), new IVersion[] { version });
			((VersionImpl) version).setRelations(new IVersion[] { previous }, null);
		}
		versions.add(version);
		
		String[] labelsForVersion = version.getLabels();
		
		for (int i = 0; i < labelsForVersion.length; i++) {
			// Labels go into a set, so one shared by several versions appears once in
			// getVersionLabels.
			labels.add(labelsForVersion[i]);
		}
	}
	
	/**
	 * Returns the first version in the history
	 */
	@Override
	public IVersion getRootVersion() {
		// Throws IndexOutOfBoundsException if no version has been added.
		return (IVersion) versions.get(0);
	}
	
	/**
	 * Gets the revision of the current version
	 */
	@Override
	public String getCurrentVersion() {
		// Returns null until setCurrentVersion has been called with a non-null version.
		if (currentVersion == null)
			return null;
		else
			return currentVersion.getRevision();
	}
	
	/**
	 * Sets the current version
	 */
	public void setCurrentVersion(IVersion version) {
		currentVersion = version;
	}
	 
	/**
	 * Gets the set of version labels
	 */
	@Override
	public String[] getVersionLabels() {
		// The array size comes from the set, so the loop takes exactly that many items. The order
		// follows HashSet iteration and is not stable.
		String[] labelArray = new String[labels.size()];
		Iterator labelIter = labels.iterator();
		
		for (int i = 0; i < labelArray.length; i++) {
			labelArray[i] = (String) labelIter.next();
		}
		
		return labelArray;
	}
	
	/**
	 * Gets the list of IVersions
	 * 
	 * @return List
	 */
	public List getHistory() {
		// This is the live list, not a copy, so callers' changes affect the history.
		return versions;
	}
}
