package com.norlabex.repository.remote;

/**
 * Raised when a message cannot be carried to or from the remote repository.
 */
public class TransportException extends Exception
{
	private static final long serialVersionUID = 4211378105934713092L;

	public TransportException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace stays attached to this
	 * exception.
	 */
	public TransportException(String message, Throwable t)
	{
		super(message, t);
	}
}
