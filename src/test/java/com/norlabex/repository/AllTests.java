/*
 * JUnit 3 suite that runs RepositoryObjectTest together with the remote package's own suite.
 */
package com.norlabex.repository;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests {

	public static Test suite() {
		TestSuite suite = new TestSuite("Test for com.norlabex.repository");
		suite.addTestSuite(RepositoryObjectTest.class);
		suite.addTest(com.norlabex.repository.remote.AllTests.suite());
		return suite;
	}

}
