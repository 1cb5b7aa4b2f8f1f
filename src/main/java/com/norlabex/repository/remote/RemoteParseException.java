/*
 * Repository exception for remote requests that could not be parsed, carrying a message and an
 * optional cause.
 */
package com.norlabex.repository.remote;

public class RemoteParseException extends RemoteRepositoryException
{
	private static final long serialVersionUID = 8784619383674647720L;

	public RemoteParseException(String message)
	{
		super(message);
	}

	public RemoteParseException(String message, Throwable t)
	{
		super(message, t);
	}
}
