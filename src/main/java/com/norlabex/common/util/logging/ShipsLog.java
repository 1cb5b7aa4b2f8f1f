/*
 * Offers exactly two channels, because the constructor is private and only out and kernel create
 * instances. Each channel wraps the java.util.logging Logger of its name. Coded methods log the
 * code, a space, and then the pattern filled by MessageFormat. For example, asInfo("K1", "db",
 * "opened {0}") logs "K1 opened db".
 */
package com.norlabex.common.util.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared trace channels: out for general tracing, kernel for coded start-up messages.
 * Messages go to java.util.logging at the level the method names.
 */
public class ShipsLog {

	public static final ShipsLog out = new ShipsLog("ShipsLog.out");
	public static final ShipsLog kernel = new ShipsLog("ShipsLog.kernel");

	private final Logger logger;

	private ShipsLog(String name) {
		logger = Logger.getLogger(name);
	}

	/**
	 * This logs at FINE, which the default INFO threshold does not show.
	 */
	public void asDebug(String msg) {
		logger.fine(msg);
	}

	/**
	 * String.valueOf turns a null Throwable into the message "null" instead of failing.
	 */
	public void asWarning(Throwable t) {
		logger.log(Level.WARNING, String.valueOf(t), t);
	}

	public void asError(Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}

	public void asInfo(String code, Object a0, String pattern) {
		logger.info(format(code, pattern, a0));
	}

	public void asInfo(String code, Object a0, Object a1, String pattern) {
		logger.info(format(code, pattern, a0, a1));
	}

	public void asWarning(String code, Object a0, Object a1, String pattern) {
		logger.warning(format(code, pattern, a0, a1));
	}

	public void asError(String code, Object a0, String pattern) {
		logger.severe(format(code, pattern, a0));
	}

	public void asError(String code, String message) {
		logger.severe(code + " " + message);
	}

	/**
	 * MessageFormat treats a single quote as an escape, so an apostrophe in a pattern must be
	 * written as two quotes.
	 */
	private static String format(String code, String pattern, Object... args) {
		return code + " " + MessageFormat.format(pattern, args);
	}
}
