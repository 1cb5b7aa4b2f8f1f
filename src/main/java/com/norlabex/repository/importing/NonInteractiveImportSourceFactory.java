/*
 * Maps a type string, compared without regard to case, to a non-interactive importer: "jar" gives
 * a NonInteractiveJarImporter and "directory" a NonInteractiveFileSystemImporter.
 */
package com.norlabex.repository.importing;

import com.norlabex.common.util.importing.IImportSource;

import java.io.IOException;

public class NonInteractiveImportSourceFactory {

	private NonInteractiveImportSourceFactory() {
		;
	}
	
	public static IImportSource constructImportSource(String type, String location) throws IOException {
		if (type.equalsIgnoreCase("jar"))
			return new NonInteractiveJarImporter(location);
		if (type.equalsIgnoreCase("directory"))
			return new NonInteractiveFileSystemImporter(location);
		// Any other type yields null, and a null type throws a NullPointerException.
		return null;
	}
}
