/*
 * Base exception for remote repository failures; both constructors pass a message, and optionally
 * a cause, straight to GTRepositoryException.
 */
package com.norlabex.repository.remote;

import com.norlabex.repository.GTRepositoryException;

public class RemoteRepositoryException extends GTRepositoryException
{

	private static final long serialVersionUID = 9215236821987908070L;

	public RemoteRepositoryException(String message)
	{
		super(message);
	}

	public RemoteRepositoryException(String message, Throwable t)
	{
		super(message, t);
	}
}
