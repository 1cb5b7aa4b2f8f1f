/*
 * Checks RepositoryMessageProcessor's dispatch. processRequest returns false for a command it does
 * not know and true for one it handled, writing its answer into the given ServerResponse. request
 * builds a parsed request from a command and an optional path parameter.
 */
package com.norlabex.repository.remote;

import junit.framework.TestCase;

import com.norlabex.repository.filesystem.FileSystemRepositoryTestSetup;

/**
 * Commands dispatched by RepositoryMessageProcessor.
 */
public class RepositoryMessageProcessorTest extends TestCase {

	private static ClientRequestParser request(String command, String path) throws Exception {
		ClientRequest request = new ClientRequest();
		request.startCommand(command);
		if (path != null)
			request.addParameter("path", path);
		request.endCommand();
		ClientRequestParser parser = new ClientRequestParser();
		parser.parse(request.getXML());
		return parser;
	}

	public void testUnknownCommandIsNotProcessed() throws Exception {
		// The null repository is never reached on this path: false comes back without an
		// exception.
		assertFalse(new RepositoryMessageProcessor(null).processRequest(request("noSuchCommand", null), new ServerResponse()));
	}

	/**
	 * Without version control there are no conflicts: null, sent as no value.
	 */
	public void testFilesWithConflictsWithoutVersionControl() throws Exception {
		ServerResponse response = new ServerResponse();
		// The response is opened before processing and closed after it, so the processor writes
		// only the result in between.
		response.startResponse();
		RepositoryMessageProcessor processor = new RepositoryMessageProcessor(FileSystemRepositoryTestSetup.getRepository());
		assertTrue(processor.processRequest(request("getFilesWithConflicts", "/"), response));
		response.endResponse();
		ServerResponseParser parser = new ServerResponseParser();
		parser.parse(response.getXML());
		assertFalse(parser.isException());
		assertNull(parser.getResult());
	}
}
