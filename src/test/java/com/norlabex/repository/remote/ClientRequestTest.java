/*
 * Round-trips one command through ClientRequest's XML and ClientRequestParser. The boolean
 * parameter must come back as a Boolean, not as text.
 */
package com.norlabex.repository.remote;

import junit.framework.TestCase;

/**
 * COMMAND/PARAMETER XML written by ClientRequest and read back by ClientRequestParser.
 */
public class ClientRequestTest extends TestCase {

	public void testCommandAndParameters() throws Exception {
		ClientRequest request = new ClientRequest();
		request.startCommand("exists");
		request.addParameter("path", "/core/Page");
		request.addParameter("recursive", true);
		request.endCommand();
		ClientRequestParser parser = new ClientRequestParser();
		parser.parse(request.getXML());
		assertEquals("exists", parser.getCommand());
		assertEquals("/core/Page", parser.getParameterValue("path"));
		assertEquals(Boolean.TRUE, parser.getParameterValue("recursive"));
	}
}
