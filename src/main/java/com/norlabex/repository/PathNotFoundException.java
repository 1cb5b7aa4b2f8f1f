package com.norlabex.repository;

/**
 * The path provided doesn't correspond to any entry in the repository
 *
 */

public class PathNotFoundException  extends GTRepositoryException {
	/**
	 * Thrown when no entry exists at the path.
	 */
	private static final long serialVersionUID = -8643740551583894812L;

	public PathNotFoundException(String message) {
		super(message);
	}
	
	public PathNotFoundException(String message, Throwable t) {
		super(message,t);
	}
}
