package com.norlabex.common.util.logging.stdOut;

import com.norlabex.common.interfaces.ILog;

/**
 * A log that writes to standard output.
 */
public class StdOutLog implements ILog {

	/**
	 * No state is kept, so any instance serves as well as another.
	 */
	public StdOutLog() {
	}
}
