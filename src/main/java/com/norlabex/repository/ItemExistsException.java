/*
 * Subclass of GTRepositoryException, so handlers for the base type also catch it.
 */
package com.norlabex.repository;

public class ItemExistsException extends GTRepositoryException {
	private static final long serialVersionUID = -7127770714627885198L;

	public ItemExistsException(String message){
		super(message);
	}
	public ItemExistsException(String message, Throwable t){
		super(message,t);
	}
}
