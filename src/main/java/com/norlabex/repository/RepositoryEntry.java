package com.norlabex.repository;

import java.util.LinkedList;
import java.util.List;

/**
 * A class that may be used to extract information about a branch in a repository.
 *
 */
public class RepositoryEntry {

	// full path to the file/package entry
	private String name;
	/**
	 * Snapshot of one entry's status. Flags default to false, and the version and editor default
	 * to empty strings.
	 */
	private String type;
	private String extension;	
	private boolean conflicted = false;

	private boolean isPackage = false;
	/**
	 * True when the entry has children, whether or not childEntries has been filled in.
	 */
	private boolean children = false;
	private boolean versioned = false;
	private boolean checkedOut = false;
	private boolean canCheckout = false;
	private boolean modified = false;
	private boolean added = false;
	private boolean deleted = false;
	private boolean hasModifiedChildren = false;
	private String baseVersion = "";
	private String editor = "";
	
	private List childEntries; 

	/**
	 * Constructor chain: this form sets conflicted after delegating, the next sets deleted, and
	 * the last sets the rest.
	 */
	public RepositoryEntry(String name, String type, String extension, boolean isPackage, boolean children, boolean versioned, boolean checkedOut, boolean canCheckout, boolean modified, boolean added, boolean deleted, boolean hasModifiedChildren, String baseVersion, String editor, boolean conflicted) {
		this(name, type, extension, isPackage, children, versioned, checkedOut, canCheckout, modified, added, deleted, hasModifiedChildren, baseVersion, editor);
		this.conflicted = conflicted;
	}
	
	public RepositoryEntry(String name, String type, String extension, boolean isPackage, boolean children, boolean versioned, boolean checkedOut, boolean canCheckout, boolean modified, boolean added, boolean deleted, boolean hasModifiedChildren, String baseVersion, String editor) {
		this(name, type, extension, isPackage, children, versioned, checkedOut, canCheckout, modified, added, hasModifiedChildren, baseVersion, editor);
		this.deleted = deleted;
	}

	/**
	 * This form leaves deleted and conflicted false.
	 */
	public RepositoryEntry(String name, String type, String extension, boolean isPackage, boolean children, boolean versioned, boolean checkedOut, boolean canCheckout, boolean modified, boolean added, boolean hasModifiedChildren, String baseVersion, String editor) {
		this.name = name;
		this.type = type;
		this.extension = extension;		
		this.isPackage = isPackage;
		this.children = children;
		this.versioned = versioned;
		this.checkedOut = checkedOut;
		this.canCheckout = canCheckout;
		this.modified = modified;
		this.added = added;
		this.hasModifiedChildren = hasModifiedChildren;
		this.baseVersion = baseVersion;
		this.editor = editor;
		// Null until the first child entry is added or a list is set.
		this.childEntries = null;
	}

	/**
	 * Get the name of the entry
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Get the type of the entry, if the entry is a package then this type is a package type
	 * @return type corresponding to name (language or resource)
	 */
	public String getType() {
		return this.type;
	}
	
	/**
	 * Get the extension of the entry.
	 * @return extension (language or resource)
	 */
	public String getExtension() {
		return this.extension;
	}	

	/**
	 * Check if the entry is a package
	 * @return true if package otherwise false
	 */
	public boolean isPackage() {
		return isPackage;
	}

	/**
	 * Check if the entry has children
	 * @return true if children otherwise false
	 */
	public boolean hasChildren() {
		return children;
	}
	
	/**
	 * Check if the entry is versioned. For example, on SVN, is the file managed by SVN
	 * @return true if versioned otherwise false
	 */
	public boolean isVersioned() {
		return versioned;
	}
	
	/**
	 * Check if the entry is checked out. For example, on SVN, has it been locked by this client.
	 * @return true if checked out otherwise false
	 */
	public boolean isCheckedOut() {
		return checkedOut;
	}
	
	/**
	 * Check if the entry can be checked out. For example, on SVN, can it be locked by this client.
	 * @return true if it can be checked out otherwise false
	 */
	public boolean canCheckout() {
		return canCheckout;
	}

	
	/**
	 * Check if the entry has been modified. For example, on SVN, have local changes been made to the file.
	 * @return true if modified otherwise false
	 */
	public boolean isModified() {
		return modified;
	}

	
	/**
	 * Check if the entry has been added. For example, on SVN, has it been added to the repo
	 * @return true if added otherwise false
	 */
	public boolean isAdded() {
		return added;
	}
	
	/**
	 * Check if the entry has been deleted. For example, on SVN, has it been deleted from the repo
	 * @return true if deleted otherwise false
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Check if the entry has modifications further down the hierarchy. For example, on SVN, changes inside a folder that don't show up
	 * @return true if changes in the hierarchy otherwise false
	 */
	public boolean hasModifiedChildren() {
		return hasModifiedChildren;
	}

	public String getBaseVersion() {
		return baseVersion;
	}

	public String getEditor() {
		return editor;
	}


	/**
	 * Creates the list on first use, so hasChildEntries is false until then.
	 */
	@SuppressWarnings("unchecked")
	public void addChildEntry(RepositoryEntry childEntry) {
		if ( this.childEntries == null )
		{
			childEntries = new LinkedList();
		}
			
		childEntries.add( childEntry );
	}

	public boolean hasChildEntries() {
		return (childEntries != null && !childEntries.isEmpty());
	}

	public List getChildEntries() {
		return childEntries;
	}

	public void setChildEntries(List children) {
		this.childEntries = children;
	}
	
	@Override
	public String toString() {
		return "RepositoryEntry [name=\"" + name + "\", type=\"" + type + "\", " +
				"extension=\"" + extension + "\", isPackage=\"" + isPackage  + "\", " +
				"children=\"" + children + "\", versioned=\"" + versioned + "\", " +
				"checkedOut=\"" + checkedOut + "\", modified=\"" + modified + "\", " +
				"added=\"" + added + "\", hasModifiedChildren=\"" + hasModifiedChildren + "\", " +
				"baseVersion=\"" + baseVersion + "\", editor=\"" + editor + "\", " +
				"conflicted=\"" + conflicted + "\"]";
	}
	
	/**
	 * Compares most fields, including the child list. canCheckout and deleted are left out, so
	 * entries differing only there are equal.
	 */
	@Override
	public boolean equals(Object o) {
	    
		if (o != null && o instanceof RepositoryEntry) {
			RepositoryEntry other = (RepositoryEntry)o;
			return (isPackage == other.isPackage && children == other.children && 
			        versioned == other.versioned && checkedOut == other.checkedOut &&
			        modified == other.modified && added == other.added &&
			        conflicted == other.conflicted && hasModifiedChildren == other.hasModifiedChildren &&
			        equals(name, other.name) && equals(type, other.type) && 
			        equals(extension, other.extension) && equals(baseVersion, other.baseVersion) &&
			        equals(editor, other.editor) && equals(childEntries, other.childEntries));
		}
		return false;
	}

	
	private boolean equals(Object obj1, Object obj2) {
		if (obj1 == null) return obj2 == null;
		return obj1.equals(obj2);
	}

	public void setConflicted(boolean value) {
		this.conflicted = value;
	}

	public boolean isConflicted() {
		return this.conflicted;
	}

	/**
	 * Hash uses the name only, which equal entries share, so the hash stays consistent with
	 * equals.
	 */
	@Override
	public int hashCode() {
		return (name != null? name.hashCode(): 0);
	}
}
