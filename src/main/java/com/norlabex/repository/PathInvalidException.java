package com.norlabex.repository;

/**
 * Indicates that the path provided is a file, where a folder was expected. 
 *
 */
public class PathInvalidException  extends GTRepositoryException {
	/**
	 * Thrown where a folder is expected but the path names a file.
	 */
	private static final long serialVersionUID = 2721105708264765680L;

	public PathInvalidException(String message) {
		super(message);
	}
	
	public PathInvalidException(String message, Throwable t) {
		super(message,t);
	}
}
