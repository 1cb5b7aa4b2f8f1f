/*
 * Base for repository objects, holding a name, type name, extension and revision, plus an optional
 * list of children. Subclasses supply getValue and getType. Two objects are equal when their type
 * name, extension and name match, whatever their revision or children.
 */
package com.norlabex.repository;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractRepositoryObject implements IRepositoryObject {
	
	private String typename  = null;	
	private String extension = null;
	private String name        ;
	private String version    = null;
	
	public AbstractRepositoryObject(String name, String typename, String extension) {
		this.typename  = typename;
		this.extension = extension;
		this.name      = name;
	}
	
	public String getTypename() {
		return typename;
	}
	
	public String getExtension() {
		return extension;
	}
	
	/**
	 * Returns false for any object that is not an AbstractRepositoryObject. Revision and children
	 * are not compared, so two revisions of one file compare equal.
	 */
	public boolean equals(Object obj) {
		if (obj == null) return false;
		boolean equal = false;
		if (obj instanceof AbstractRepositoryObject) {
			AbstractRepositoryObject object = (AbstractRepositoryObject) obj;
			equal = equals(this.typename, object.typename) && equals(this.extension, object.extension) && equals(this.name, object.name); 
		}
		return equal;
	}
	
	/**
	 * Null-safe comparison: two nulls are equal; a null and a non-null value are not.
	 */
	protected boolean equals(Object obj1, Object obj2) {
		if (obj1 == null) return obj2 == null;
		return obj1.equals(obj2);
	}
	
	public String toString() {
		return "AbstractRepositoryObject[typename='"+typename+"']";
	}

	public String getName() {
		return name;
	}
	
	public void setRevision(String version) {
		this.version = version;
	}
	
	public String getRevision() {
		return version;
	}
	
	/**
	 * Protected so that PackageRepositoryObject can replace the whole list through setListing.
	 */
	protected List<IRepositoryObject> children;

	/**
	 * The list is created on the first add, so an object that never gets a child keeps a null
	 * list.
	 */
	public void addChild(IRepositoryObject object) {
		if (children == null) children = new LinkedList<IRepositoryObject>();
		children.add(object);
	}

	/**
	 * Returns null, not an empty list, until addChild has been called or a subclass has set the
	 * list.
	 */
	public List<IRepositoryObject> getChildren() {
		return children;
	}
}
