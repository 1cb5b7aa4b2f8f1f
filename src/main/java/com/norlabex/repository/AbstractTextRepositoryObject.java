/*
 * Base for objects whose data is a string held in a field that only subclasses can read or write.
 */
package com.norlabex.repository;

public abstract class AbstractTextRepositoryObject extends AbstractRepositoryObject {
	
	private String content;
	
	public AbstractTextRepositoryObject(String name, String typename, String extension, String content) {
		super(name, typename, extension);
		// The constructor turns null content into an empty string; setContent does no such check.
		if (content == null) content = "";
		this.content     = content;
	}

	protected void setContent(String content) {
		this.content = content;
	}
	
	protected String getContent() {
		return this.content;
	}
}
