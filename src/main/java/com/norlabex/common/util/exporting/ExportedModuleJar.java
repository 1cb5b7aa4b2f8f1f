package com.norlabex.common.util.exporting;

/**
 * An exported module: its name and the bytes of its jar.
 */
public class ExportedModuleJar {

	private final String moduleName;
	private final byte[] contents;

	public ExportedModuleJar(String moduleName, byte[] contents) {
		this.moduleName = moduleName;
		// The array is stored and later returned as it is, not copied.
		this.contents = contents;
	}

	public String getModuleName() {
		return moduleName;
	}

	public byte[] getModuleContents() {
		return contents;
	}
}
