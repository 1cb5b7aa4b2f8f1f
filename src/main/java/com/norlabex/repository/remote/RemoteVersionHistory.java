/*
 * Version history for remote use that adds nothing to VersionHistoryImpl; the constructor passes
 * the root version, current name and all names through unchanged.
 */
package com.norlabex.repository.remote;

import com.norlabex.common.repository.IVersion;
import com.norlabex.repository.VersionHistoryImpl;

public class RemoteVersionHistory extends VersionHistoryImpl
{

///// CONSTRUCTOR /////

	public RemoteVersionHistory(IVersion rootVersion, String currentVersionName, String[] allVersionNames)
	{
		super(rootVersion, currentVersionName, allVersionNames);
	}

}
