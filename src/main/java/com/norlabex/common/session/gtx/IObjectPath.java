package com.norlabex.common.session.gtx;

/**
 * The path of a repository object, in slash form.
 */
public interface IObjectPath {

	/**
	 * @return the path exactly as given, leading "/" and extension kept
	 */
	public String getSlashPath();

	/**
	 * @return the path without the extension of its last segment, e.g. "/a/b" for "/a/b.xml"
	 */
	public String getExtensionlessSlashPath();

	/**
	 * @return the folder holding the inner types of this type, e.g. "/a/b" for "/a/b.xml"
	 */
	public IObjectPath getInnerPath();
}
