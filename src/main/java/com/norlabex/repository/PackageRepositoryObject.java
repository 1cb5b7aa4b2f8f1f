/*
 * Package node whose value is its child list.
 */
package com.norlabex.repository;

import java.util.List;

public class PackageRepositoryObject extends AbstractRepositoryObject {

	public PackageRepositoryObject(String name) {
		// With an empty type name and extension, packages that share a name are equal.
		super(name, "", "");
	}

	@Override
	public Object getValue() {
		return getChildren();
	}

	@Override
	public int getType() {
		return PACKAGE;
	}
	
	/**
	 * Returns the same list as getValue and getChildren.
	 */
	public List getListing() {
		return children;
	}
	
	public void setListing(List listing) {
		this.children = listing;
	}
}
