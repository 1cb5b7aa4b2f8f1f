package com.norlabex.common.repository;

import java.util.Date;

/**
 * One version of a repository item, linked to the versions before and after it.
 */
public interface IVersion {

	/**
	 * @return the name of the user who made this version
	 */
	public String getAuthor();

	/**
	 * @return the revision string; never null ("root" marks the placeholder at the top of a
	 *         history)
	 */
	public String getRevision();

	/**
	 * @return the date this version was made
	 */
	public Date getDate();

	/**
	 * @return the message given with this version
	 */
	public String getMessage();

	/**
	 * @return the labels attached to this version; never null
	 */
	public String[] getLabels();

	/**
	 * @return the versions this one was made from
	 */
	public IVersion[] getPredecessors();

	/**
	 * @return the versions made from this one
	 */
	public IVersion[] getSuccessors();
}
