package com.norlabex.repository.importing;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

/**
 * ImportFilter only accepts files with extensions defined in
 * DEFAULT_FILE_INCLUDES or explicitly specified using the system property
 * repository.import.file.includes. ImportFilter also rejects all files with
 * spaces in their names.
 *
 */

/* package */class ImportFilter implements FileFilter {
	private static String DEFAULT_FILE_INCLUDES = ".xml, .wav, .gif, .jpg, .png, .grxml, .gram, gtb_objects";
	private static String DEFAULT_DIR_EXCLUDES = "CVS";

	private String includes, excludes;

	public ImportFilter() {
		// Calculate file includes string
		String optionalIncludes = System.getProperty("repository.import.file.includes");
		if (optionalIncludes == null)
			includes = DEFAULT_FILE_INCLUDES;
		else
			includes = DEFAULT_FILE_INCLUDES.concat(", ").concat(optionalIncludes).toLowerCase();

		String optionalExcludes = System.getProperty("repository.import.dir.excludes");
		if (optionalExcludes == null)
			excludes = DEFAULT_DIR_EXCLUDES.toLowerCase();
		else
			excludes = DEFAULT_DIR_EXCLUDES.concat(", ").concat(optionalExcludes).toLowerCase();
	}

	@Override
	public boolean accept(File pathname) {
		String name = pathname.getName();
		// Hidden entries are skipped; an empty name would throw here.
		if (name.charAt(0) == '.')
			return false;

		if (pathname.isFile()) {
			int pos = name.lastIndexOf(".");

			// Whole entries of the list are matched, so ".gr" does not pass for ".grxml".
			List includeList = Arrays.asList(includes.split("\\s*,\\s*"));
			if (pos >= 0) {
				String extension = name.substring(pos);
				if (!includeList.contains(extension.toLowerCase()))
					return false;
			} else if (!includeList.contains(name.toLowerCase()))
				return false;
		} else if (pathname.isDirectory()) {
			int index = excludes.indexOf(name.toLowerCase());
			// A directory is excluded only when its name ends at a comma or at the end of the
			// list, so a directory whose name is a prefix of an entry is still accepted.
			if (index != -1 && ((index + name.length() >= excludes.length()) || excludes.charAt(index + name.length()) == ','))
				return false;
		} else
			return false;

		if (name.indexOf(' ') != -1)
			return false;

		return true;
	}
}
