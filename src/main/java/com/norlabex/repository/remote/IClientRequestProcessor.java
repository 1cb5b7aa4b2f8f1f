package com.norlabex.repository.remote;

import com.norlabex.repository.GTRepositoryException;

//////// CLASS ////////

interface IClientRequestProcessor
{

///// METHODS /////

	/**
	 * Process a request on the server from the client
	 *
	 * @param request holds the request structure in a <code>ClientRequest</code> format
	 * @param responseExpected whether a response is expected
	 *
	 * @return an <code>Object</code> holding the method result
	 *
	 * @exception GTRepositoryException if any error occurs
	 */
	Object processRequest(ClientRequest request, boolean responseExpected) throws GTRepositoryException;

}
