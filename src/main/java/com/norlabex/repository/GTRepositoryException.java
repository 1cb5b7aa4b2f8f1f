/*
 * Checked exception used throughout the repository interfaces; each constructor passes straight to
 * Exception.
 */
package com.norlabex.repository;

public class GTRepositoryException extends Exception {
	private static final long serialVersionUID = -4034226126981218792L;

	public GTRepositoryException() {
		super();
	}
		
	public GTRepositoryException(String message) {
		super(message);
	}

	public GTRepositoryException(Throwable cause) {
		super(cause);
	}
	
	public GTRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
