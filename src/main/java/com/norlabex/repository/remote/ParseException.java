package com.norlabex.repository.remote;

//////// CLASS ////////

/**
 *
 * <p>Description:
 *
 * A ParseException indicates a problem parsing a <code>ClientRequest</code>
 *
 */
public class ParseException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 6454984660937635354L;

///// METHODS /////

	/**
	 * Constructs a <code>ParseException</code> with a detail message
	 *
	 * @param message holds the <code>String</code> detail message
	 * @param t holds a <code>Throwable</code>
	 */
	public ParseException(String message, Throwable t)
	{
		super(message, t);
	}

}
