package com.norlabex.repository;

import junit.framework.TestCase;

/**
 * The value objects: their values, types and equality.
 */
public class RepositoryObjectTest extends TestCase {

	public void testValuesTypesAndEquality() {
		TextRepositoryObject text = new TextRepositoryObject("Page", "Flow", "xml", "<Flow/>");
		assertEquals("<Flow/>", text.getValue());
		assertEquals(IRepositoryObject.TEXT, text.getType());
		assertEquals(text, new TextRepositoryObject("Page", "Flow", "xml", "<Flow/>"));
		assertFalse(text.equals(new TextRepositoryObject("Page", "Flow", "xml", "<Other/>")));
		assertEquals(new BinaryProperty(new byte[] {1, 2}), new BinaryProperty(new byte[] {1, 2}));
		ModuleRepositoryObject module = new ModuleRepositoryObject("core", "<!DOCTYPE Module []>");
		assertEquals(IRepositoryObject.MODULE, module.getType());
		assertEquals("<!DOCTYPE Module []>", module.getValue());
	}
}
