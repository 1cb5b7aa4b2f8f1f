package com.norlabex.repository;

import com.norlabex.common.interfaces.ILog;
import com.norlabex.common.util.logging.LogFactory;
import com.norlabex.common.util.logging.stdOut.StdOutLog;

/**
 * Class for tracing
 */

public class RepositoryLog {

	/**
	 * Until refresh is called, all tracing goes to standard output.
	 */
	public static ILog logger = new StdOutLog();

	/**
	 * This method will refresh the Logger with the given parameters
	 *
	 * @param logDir
	 * @param fileName
	 * @param threshold
	 */

	public static void refresh(String logDir, String fileName, String threshold) {

		// The directory always gets a trailing '/', so logDir must not end with one already.
		logger = LogFactory.newBasicInstance(logDir+'/', fileName, "%d %-5p [%c{1}] %m%n", threshold, "RepositoryServer", "10MB", 0);

	}

}
