/*
 * Holds a username, a password and a flag for whether they may be saved, all fixed at
 * construction; this is the return type of promptForCredentials.
 */
package com.norlabex.repository;

public class VersionControlCredentials {

	private String username;
	private String password;
	private boolean okToSave;
	
	public VersionControlCredentials(String username, String password, boolean okToSave) {
		this.username=username;
		this.password=password;
		this.okToSave=okToSave;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public boolean isOkToSave() {
		return okToSave;
	}
	
}
