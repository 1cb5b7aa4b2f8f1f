package com.norlabex.repository.remote;

import java.net.URL;

//////// CLASS ////////

/**
 *
 * <p>Description:
 *
 * Interface used to send XML messages to from a XML client to XML server
 *
 */
public interface IRemoteTransport
{

///// METHODS /////

	/**
	 * Configure the remote transport object
	 *
	 * @param url holds a <code>URL</code> containing the host address
	 * @param connectionTimeout an <code>int</code> representing the time limit for connecting
	 * @param responseTimeout an <code>int</code> representing the time limit for a response
	 */
	void configure(URL url, int connectionTimeout, int responseTimeout);

	/**
	 * Sends a message to the server
	 *
	 * @param message holds a <code>String</code> containing the XML data sent
	 * @return a <code>String</code> holding the XML result from the server
	 */
	String sendMessage(String message)
		throws TransportException;

	/**
	 * Get the connection string for the transport.  Used in error messages.
	 * 
	 * @return a <code>String</code> holding the connection string used to
	 * 		connect to the server by the transport implementation.
	 */
	String getConnectionString();
}
