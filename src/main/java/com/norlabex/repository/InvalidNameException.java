package com.norlabex.repository;

/**
 * Raised when a repository path or name is not allowed.
 */
public class InvalidNameException extends GTRepositoryException {
	/**
	 * Fixed so that serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1715041279L;

	public InvalidNameException(String message){
		super(message);
	}
}
