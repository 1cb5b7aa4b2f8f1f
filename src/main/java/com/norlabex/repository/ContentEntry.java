package com.norlabex.repository;

/**
 * One entry of a content listing: its name, whether it is an instance and whether it is deleted.
 */
public class ContentEntry {

	private String name;
	private boolean instance;
	private boolean deleted;

	/**
	 * The flags are independent, so an entry can be both an instance and deleted. The name is
	 * stored as given.
	 */
	public ContentEntry(String name, boolean isInstance, boolean isDeleted) {
		this.name = name;
		this.instance = isInstance;
		this.deleted = isDeleted;
	}

	public String getName() {
		return name;
	}

	public boolean isInstance() {
		return instance;
	}

	public boolean isDeleted() {
		return deleted;
	}
}
