package com.norlabex.common.util.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.norlabex.common.interfaces.ILog;
import com.norlabex.common.util.logging.stdOut.StdOutLog;

/**
 * Creates logs; the basic log sends a java.util.logging logger to a file.
 */
public class LogFactory {

	/**
	 * Sends the logger named loggerName to the file dir+fileName, at the log4j style threshold
	 * (DEBUG, INFO, WARN, ...) and rolled over at maxFileSize ("10MB", "512KB", bytes) with
	 * maxBackups old files. The log4j style pattern is not used: lines are in SimpleFormatter's
	 * format. If the file cannot be opened, an error is printed and a StdOutLog is returned.
	 */
	public static ILog newBasicInstance(String dir, String fileName, String pattern, String threshold,
			String loggerName, String maxFileSize, int maxBackups) {
		Logger logger = Logger.getLogger(loggerName);
		// Handlers left by an earlier call for the same logger name are removed and closed, so
		// lines are not written twice and old files are released.
		for (Handler old : logger.getHandlers()) {
			logger.removeHandler(old);
			old.close();
		}
		// FATAL and ERROR both map to SEVERE. DEBUG, any unknown value and null all fall to FINE.
		logger.setLevel(toLevel(threshold));
		try {
			// dir is joined to fileName directly, so it must end with a separator: "logs" and
			// "a.log" give "logsa.log". If mkdirs fails, the FileHandler throws and the StdOutLog
			// fallback is used.
			new File(dir).mkdirs();
			// '%' is special in FileHandler patterns
			String file = (dir + fileName).replace("%", "%%");
			// The count includes the current file, so maxBackups 3 gives 4 files. Append mode
			// keeps existing contents across restarts.
			FileHandler handler = new FileHandler(file, toSize(maxFileSize), maxBackups + 1, true);
			handler.setFormatter(new SimpleFormatter());
			// The handler lets everything through; filtering is left to the logger level set
			// above.
			handler.setLevel(Level.ALL);
			logger.addHandler(handler);
		} catch (IOException e) {
			System.err.println("Cannot open log file " + dir + fileName + ": " + e);
			return new StdOutLog();
		}
		// This ILog carries no state; output goes through the named logger configured above.
		return new ILog() {
		};
	}

	private static Level toLevel(String threshold) {
		String t = threshold == null ? "" : threshold.trim().toUpperCase();
		switch (t) {
		case "OFF":
			return Level.OFF;
		case "FATAL":
		case "ERROR":
			return Level.SEVERE;
		case "WARN":
			return Level.WARNING;
		case "INFO":
			return Level.INFO;
		case "TRACE":
			return Level.FINER;
		case "ALL":
			return Level.ALL;
		default:
			return Level.FINE;
		}
	}

	/**
	 * "10MB" gives 10485760, "512KB" gives 524288 and "2048" gives 2048. "0" gives 0, which
	 * FileHandler treats as no limit.
	 */
	private static int toSize(String size) {
		String s = size == null ? "" : size.trim().toUpperCase();
		long factor = 1;
		if (s.endsWith("KB")) {
			factor = 1024L;
		} else if (s.endsWith("MB")) {
			factor = 1024L * 1024;
		} else if (s.endsWith("GB")) {
			factor = 1024L * 1024 * 1024;
		}
		if (factor > 1) {
			s = s.substring(0, s.length() - 2).trim();
		}
		try {
			// The result is capped at Integer.MAX_VALUE because FileHandler takes an int. Empty or
			// non-numeric text gives 10 MB.
			return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(s) * factor);
		} catch (NumberFormatException e) {
			return 10 * 1024 * 1024;
		}
	}
}
