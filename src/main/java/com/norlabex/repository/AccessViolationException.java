package com.norlabex.repository;

/**
 * Raised when the user may not make the call.
 */
public class AccessViolationException extends GTRepositoryException {
	/**
	 * Fixed so that serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1925202851L;

	public AccessViolationException(String message){
		super(message);
	}
}
