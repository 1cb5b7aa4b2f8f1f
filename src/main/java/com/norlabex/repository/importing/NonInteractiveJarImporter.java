/*
 * Jar import source whose hooks let every overwrite proceed and ignore import and overwrite
 * notifications; all reading and importing comes from JarImportSource.
 */
package com.norlabex.repository.importing;

import java.io.IOException;

public class NonInteractiveJarImporter extends JarImportSource {
	public NonInteractiveJarImporter(String jarLocation) throws IOException {
		super(jarLocation);
	}
	
	@Override
	public boolean proceedWithFileOverWrite(String fileName) {
		return true;
	}
	
	@Override
	public void itemImported(String item) {
		return;
	}
	
	@Override
	public void dealWithFileOverWrite(String fileName, String type) {
		return;
	}
	
	
}
