/*
 * Checks that text repository objects built from the same four values are equal, that changing
 * only the content breaks equality, and that binary properties compare by their bytes.
 */
package com.norlabex.repository;

import junit.framework.TestCase;

/**
 * The value objects: their equality.
 */
public class RepositoryObjectTest extends TestCase {

	public void testEquality() {
		TextRepositoryObject text = new TextRepositoryObject("Page", "Flow", "xml", "<Flow/>");
		assertEquals(text, new TextRepositoryObject("Page", "Flow", "xml", "<Flow/>"));
		assertFalse(text.equals(new TextRepositoryObject("Page", "Flow", "xml", "<Other/>")));
		assertEquals(new BinaryProperty(new byte[] {1, 2}), new BinaryProperty(new byte[] {1, 2}));
	}
}
