package com.norlabex.repository.remote;

import junit.framework.TestCase;

/**
 * Values parsed back by XMLUnwrapper from what XMLWrapper writes.
 */
public class XMLUnwrapperTest extends TestCase {

	public void testDecodeFromUTF8() {
		assertEquals("\u00e9", XMLUnwrapper.decodeFromUTF8("\u00c3\u00a9"));
	}
}
