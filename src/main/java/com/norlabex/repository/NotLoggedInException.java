package com.norlabex.repository;

/**
 * Raised when a call needs a logged-in repository.
 */
public class NotLoggedInException extends GTRepositoryException {
	/**
	 * Fixed so that serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1490975959L;

	public NotLoggedInException(String message){
		super(message);
	}
}
