package com.norlabex.common.session.gtx;

/**
 * The details of one repository user account. Any field may be null; a null password means the
 * stored one is kept.
 */
public class RepositoryUserInfo {

	private final String name;
	private final char[] password;
	private final String realname;
	private final String description;

	public RepositoryUserInfo(String name, char[] password, String realname,
			String description) {
		this.name = name;
		// The array is kept, not copied. getPassword() returns that same array, so any later
		// change to it by the caller shows there.
		this.password = password;
		this.realname = realname;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public char[] getPassword() {
		return password;
	}

	public String getRealname() {
		return realname;
	}

	public String getDescription() {
		return description;
	}
}
