/*
 * Checks that an exception written into a ServerResponse comes back from ServerResponseParser as
 * the same class with the same message. The message holds angle brackets, an ampersand and quotes,
 * which must all be restored exactly.
 */
package com.norlabex.repository.remote;

import junit.framework.TestCase;

import com.norlabex.repository.PathNotFoundException;

/**
 * RESPONSE framing as written by ServerResponse and read back by ServerResponseParser.
 */
public class ServerResponseTest extends TestCase {

	public void testExceptionCrossesAsItsClassAndMessage() throws Exception {
		ServerResponse response = new ServerResponse();
		response.startResponse();
		response.exception(new PathNotFoundException("no <core> & \"x\""));
		response.endResponse();
		ServerResponseParser parser = new ServerResponseParser();
		parser.parse(response.getXML());
		assertTrue(parser.isException());
		assertEquals(PathNotFoundException.class, parser.getException().getClass());
		assertEquals("no <core> & \"x\"", parser.getException().getMessage());
	}
}
