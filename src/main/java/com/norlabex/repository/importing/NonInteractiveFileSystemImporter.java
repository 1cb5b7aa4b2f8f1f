/*
 * File-system import source that rejects a location that does not exist on disk, and whose hooks
 * let every overwrite proceed and ignore import and overwrite notifications.
 */
package com.norlabex.repository.importing;

import java.io.File;
import java.io.IOException;

public class NonInteractiveFileSystemImporter extends FileSystemImportSource {
	
	public NonInteractiveFileSystemImporter(String source) throws IOException {
		super(source);
		File sourceFile = new File(source);
		if (!sourceFile.exists())
			throw new IOException(source + " is not a valid location to attempt to import module from.");
	}
	
	@Override
	public boolean proceedWithFileOverWrite(String fileName) {
		return true;
	}
	
	@Override
	public void itemImported(String fileName) {
		;
	}
	
	@Override
	public void dealWithFileOverWrite(String fileName, String type) {
		;
	}
}
