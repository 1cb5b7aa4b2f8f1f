package com.norlabex.common.session.gtx;

/**
 * A change set entry: a workspace-relative path and the action that applies to it.
 */
public class VersionControlChange implements IVersionControlChange {

	private final String path;
	private final String action;

	/**
	 * path and action are stored as given; nothing checks the path's form or the action name.
	 */
	public VersionControlChange(String path, String action) {
		this.path = path;
		this.action = action;
	}

	public String getPath() {
		return path;
	}

	public String getAction() {
		return action;
	}
}
