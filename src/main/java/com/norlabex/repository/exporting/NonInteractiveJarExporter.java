package com.norlabex.repository.exporting;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of a simple JAR exporter which throws away the itemExported calls to avoid the client
 * having to wrap export calls with empty callbacks.
 */
public class NonInteractiveJarExporter extends AbstractJarExportDestination {

	/**
	 * Writes the JAR to the named file, adding extraManifestEntries to the manifest.
	 */
	public NonInteractiveJarExporter(String fileName, String extraManifestEntries)
			throws IOException {
		super(fileName, extraManifestEntries);
	}
	
	/**
	 * Same as the file constructor but writes into a stream the caller supplies.
	 */
	public NonInteractiveJarExporter(OutputStream outputStream, String extraManifestEntries)
		throws IOException {
		super(outputStream, extraManifestEntries);
	}
	
	/**
	 * Per-item export notices are discarded; only the finished archive matters.
	 */
	@Override
	public void itemExported(String name) {
		//do nothing
	}
}
