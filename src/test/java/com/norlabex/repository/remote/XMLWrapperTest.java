/*
 * Checks that XMLWrapper writes a byte array as a VALUE element typed byte[] whose text is Base64
 * after a newline.
 */
package com.norlabex.repository.remote;

import junit.framework.TestCase;

/**
 * The text XMLWrapper writes for a value.
 */
public class XMLWrapperTest extends TestCase {

	public void testByteArrayIsWrittenAsBase64() {
		XMLWrapper wrapper = new XMLWrapper();
		wrapper.addNamedValue("VALUE", "bytes", new byte[] {1, 2, 3});
		String xml = wrapper.getXML();
		// Bytes 1, 2, 3 are the bits 000000 010000 001000 000011, which Base64 writes as "AQID";
		// the xml is the failure message, so a mismatch shows the written text.
		assertTrue(xml, xml.contains("type=\"byte[]\">\nAQID</VALUE>"));
	}
}
