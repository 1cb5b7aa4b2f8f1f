/*
 * Extends VersionImpl with the version's own ID and the IDs of its predecessor and successor
 * versions. The package-private constructor stores the lists it is given, and the getters return
 * those same list objects.
 */
package com.norlabex.repository.remote;

import com.norlabex.repository.VersionImpl;

import java.util.Date;
import java.util.List;

public class RemoteVersion extends VersionImpl
{

///// PRIVATE VARS /////

	private String id;
	private List predecessorIDs;
	private List successorIDs;

///// METHODS /////

	RemoteVersion(String id, String userID, String versionName, Date createTime, String comment, String[] labels, List predecessorIDs, List successorIDs)
	{
		super(userID, versionName, createTime, comment, labels);

		this.id = id;
		this.predecessorIDs = predecessorIDs;
		this.successorIDs = successorIDs;
	}

	String getID()
	{
		return id;
	}

	List getPredecessorIDs()
	{
		return predecessorIDs;
	}

	List getSuccessorIDs()
	{
		return successorIDs;
	}
}
