/*
 * Marks failures in the search indexing code as a kind of GTRepositoryException; the four
 * constructors pass the message and cause straight to the superclass.
 */
package com.norlabex.repository.search;

import com.norlabex.repository.GTRepositoryException;

public class GTRepositoryIndexException extends GTRepositoryException {

	private static final long serialVersionUID = 904526616443537568L;

	public GTRepositoryIndexException() {
		super();
	}

	public GTRepositoryIndexException(String message) {
		super(message);
	}

	public GTRepositoryIndexException(Throwable cause) {
		super(cause);
	}

	public GTRepositoryIndexException(String message, Throwable cause) {
		super(message, cause);
	}

}
