/*
 * Declares callbacks that ask for credentials, a yes/no decision, a free-form answer or whether to
 * trust an SSL server; the three integer constants are distinct codes 0, 1 and 2.
 */
package com.norlabex.repository;

/**
 * Callback used to prompt the user during version control operations.
 */
public interface VersionControlPromptListener {
	int ACCEPT_PERMANENTLY = 0;
	int ACCEPT_TEMPORARILY = 1;
	int REJECT = 2;
	
	VersionControlCredentials promptForCredentials(String url, String realm, boolean willSaveToDisk); 
	
	boolean askYesNo(String prompt, String question, boolean ok);
	
	VersionControlPromptAnswer askFreeform(String prompt, String question, boolean maskInput, boolean willSaveToDisk);
	
	int askTrustSSLServer(String serverDetails, boolean allowPermanently);
}
