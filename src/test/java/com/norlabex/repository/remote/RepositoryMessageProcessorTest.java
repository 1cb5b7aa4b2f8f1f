package com.norlabex.repository.remote;

import junit.framework.TestCase;

/**
 * Commands dispatched by RepositoryMessageProcessor.
 */
public class RepositoryMessageProcessorTest extends TestCase {

	public void testUnknownCommandIsNotProcessed() throws Exception {
		ClientRequest request = new ClientRequest();
		request.startCommand("noSuchCommand");
		request.endCommand();
		ClientRequestParser parser = new ClientRequestParser();
		parser.parse(request.getXML());
		assertFalse(new RepositoryMessageProcessor(null).processRequest(parser, new ServerResponse()));
	}
}
