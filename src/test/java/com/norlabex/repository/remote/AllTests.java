/*
 * Bundles eight test classes of the remote package into one JUnit suite. suite() is the static
 * method JUnit runners look for, so a new test class must be added there to run with the rest.
 */
package com.norlabex.repository.remote;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests
{

///// METHOD /////

	/**
	 * Used to run all the JUnit tests in this suite
	 */
	public static Test suite()
	{
		TestSuite suite = new TestSuite("Test for com.norlabex.repository.remote");
		suite.addTestSuite(ServerResponseTest.class);
		suite.addTestSuite(XMLWrapperTest.class);
		suite.addTestSuite(SessionTimeoutTest.class);
		suite.addTestSuite(XMLUnwrapperTest.class);
		suite.addTestSuite(RemoteRepositoryClientTest.class);
		suite.addTestSuite(RepositoryMessageProcessorTest.class);
		suite.addTestSuite(ClientRequestTest.class);
		suite.addTestSuite(HTTPRepositoryServerTest.class);
		return suite;
	}
}
