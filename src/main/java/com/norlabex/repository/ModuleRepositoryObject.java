package com.norlabex.repository;

/**
 * Module: a top-level package whose value is the module's content text.
 */
public class ModuleRepositoryObject extends PackageRepositoryObject {

	private String value;

	public ModuleRepositoryObject(String name, String value) {
		super(name);
		// The value is stored as given and may be null. getType always returns MODULE.
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public int getType() {
		return MODULE;
	}
}
