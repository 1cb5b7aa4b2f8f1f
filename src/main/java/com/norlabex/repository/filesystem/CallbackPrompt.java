/*
 * Adapts the Subversion JavaHL prompt interface to a VersionControlPromptListener: each prompt
 * method forwards to the listener and turns its answer into the values JavaHL expects. Credential
 * prompts store the entered username, password and save flag in fields that the caller reads back
 * through getUsername, getPassword and userAllowedSave after a prompt returns true. With no
 * listener set, every prompt declines by returning false, null or Reject.
 */
package com.norlabex.repository.filesystem;

import com.norlabex.repository.VersionControlCredentials;
import com.norlabex.repository.VersionControlPromptAnswer;
import com.norlabex.repository.VersionControlPromptListener;

import org.tigris.subversion.javahl.PromptUserPassword3;

/**
 * Passes prompt calls on to a VersionControlPromptListener and remembers the
 * last entered credentials.
 * @see PromptUserPassword3
 */
public class CallbackPrompt implements PromptUserPassword3
{
	private VersionControlPromptListener listener;
	
	private String	lastEnteredUsername,
						lastEnteredPassword;
						
	private boolean okToSave;
	
	public void setListener(VersionControlPromptListener callback) {
		this.listener = callback;
	}

	/**
	 * Clears the results of the previous prompt, so a declined or failed prompt never leaves old
	 * credentials or save permission behind.
	 */
	private void reset()
	{
		lastEnteredUsername			= null;
		lastEnteredPassword			= null;
		okToSave						= false;		
	}

	public boolean prompt(String realm, String username, boolean maySave)
	{
		reset();
		if (listener == null) {
			return false;
		}
		VersionControlCredentials credentials = listener.promptForCredentials(realm, username, maySave);
		if (credentials == null) {
			return false;
		} else {
			lastEnteredUsername = credentials.getUsername();
			lastEnteredPassword = credentials.getPassword();
			okToSave = credentials.isOkToSave();
			return true;
		}
	}

	public String askQuestion(String realm, String question, boolean showAnswer, boolean maySave)
	{
		reset();
		if (listener == null) {
			return null;
		}
		VersionControlPromptAnswer answer = listener.askFreeform(realm, question, showAnswer, maySave);
		if (answer == null) {
			return null;
		} else {
			okToSave = answer.isOkToSave();
			return answer.getAnswer();
		}
	}

	public int askTrustSSLServer(String info, boolean allowPermanently) {
		reset();
		if (listener == null) {
			return PromptUserPassword3.Reject;
		}

		// listener answers: 0 accept (permanently where allowed), 1 accept temporarily, 2 reject
		int userResponse = listener.askTrustSSLServer(info, allowPermanently);
		switch (userResponse) {
			case VersionControlPromptListener.ACCEPT_PERMANENTLY:
				// A permanent acceptance is downgraded when the caller forbids permanent trust: a
				// listener answer of ACCEPT_PERMANENTLY with allowPermanently false gives
				// AcceptTemporary.
				if (allowPermanently) {
					return PromptUserPassword3.AcceptPermanently;
				}
				return PromptUserPassword3.AcceptTemporary;
			case VersionControlPromptListener.ACCEPT_TEMPORARILY:
				return PromptUserPassword3.AcceptTemporary;
			case VersionControlPromptListener.REJECT:
				return PromptUserPassword3.Reject;
		}
		// Any code the switch does not match is treated as a rejection.
		return PromptUserPassword3.Reject;
	}
	
	/**
	 * The two-argument form asks the listener with saving disallowed, and okToSave stays false
	 * from reset.
	 */
	public boolean prompt(String realm, String username)
	{
		reset();
		if (listener == null) {
			return false;
		}
		VersionControlCredentials credentials = listener.promptForCredentials(realm, username, false);
		if (credentials == null) {
			return false;
		} else {
			lastEnteredUsername = credentials.getUsername();
			lastEnteredPassword = credentials.getPassword();
			return true;
		}
	}

	/**
	 * Does not call reset, so the credentials and save flag from an earlier prompt stay readable;
	 * the two-argument askQuestion below behaves the same way.
	 */
	public boolean askYesNo(String realm, String question, boolean yesIsDefault)
	{
		if (listener == null) {
			return false;
		}
		boolean yes = listener.askYesNo(realm, question, yesIsDefault);
		return yes;
	}

	public String askQuestion(String realm, String question,boolean showAnswer)
	{
		if (listener == null) {
			return null;
		}
		VersionControlPromptAnswer answer = listener.askFreeform(realm, question, showAnswer, false);
		if (answer == null) {
			return null;
		} else {
			return answer.getAnswer();
		}
	}

	public String getUsername()
	{
		return lastEnteredUsername;
	}

	public String getPassword()
	{
		return lastEnteredPassword;
	}
	
	public boolean userAllowedSave()
	{
		return okToSave;
	}
}
