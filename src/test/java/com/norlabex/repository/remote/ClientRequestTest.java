package com.norlabex.repository.remote;

import junit.framework.TestCase;

import com.norlabex.repository.TextRepositoryObject;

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

	public void testNonAsciiPathBesideATextObject() throws Exception {
		ClientRequest request = new ClientRequest();
		request.startCommand("putObject");
		request.addParameter("path", "/core/P\u00e4ge");
		request.addParameter("object", new TextRepositoryObject("P\u00e4ge", "Flow", "xml", "\u20ac"));
		request.endCommand();
		ClientRequestParser parser = new ClientRequestParser();
		parser.parse(request.getXML());
		assertEquals("/core/P\u00e4ge", parser.getParameterValue("path"));
		TextRepositoryObject object = (TextRepositoryObject) parser.getParameterValue("object");
		assertEquals("P\u00e4ge", object.getName());
		assertEquals("\u20ac", object.getValue());
	}
}
