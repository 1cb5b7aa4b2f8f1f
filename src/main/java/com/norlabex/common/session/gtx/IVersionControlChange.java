package com.norlabex.common.session.gtx;

/**
 * One entry of a version control change set.
 */
public interface IVersionControlChange {

	/**
	 * @return the workspace-relative path of the changed item
	 */
	public String getPath();

	/**
	 * @return the action that applies to the item, e.g. "modify" or "add"
	 */
	public String getAction();
}
