/*
 * Holds one search hit as values set once in the constructor and returned unchanged by the
 * getters. Nothing is checked, so every field except the boolean may be null.
 */
package com.norlabex.common.util;

import com.norlabex.common.session.gtx.IObjectPath;

/**
 * One search index hit: the object's path with its name, type and the type details kept in the index.
 */
public class SearchResult {

	/**
	 * Through IObjectPath, callers can reach other forms of the same path, such as the
	 * extensionless path or the inner path.
	 */
	private final IObjectPath path;
	private final String name;
	private final String type;
	private final boolean isInnerType;
	private final String javaClass;
	private final String transactionBehaviour;

	public SearchResult(IObjectPath path, String name, String type, boolean isInnerType, String javaClass,
			String transactionBehaviour) {
		this.path = path;
		this.name = name;
		this.type = type;
		this.isInnerType = isInnerType;
		this.javaClass = javaClass;
		this.transactionBehaviour = transactionBehaviour;
	}

	public IObjectPath getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isInnerType() {
		return isInnerType;
	}

	public String getJavaClass() {
		return javaClass;
	}

	public String getTransactionBehaviour() {
		return transactionBehaviour;
	}
}
