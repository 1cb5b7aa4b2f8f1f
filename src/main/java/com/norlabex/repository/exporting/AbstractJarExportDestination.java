package com.norlabex.repository.exporting;

import com.norlabex.common.session.gtx.ImportExportResponseResult;
import com.norlabex.common.session.gtx.ImportExportStatusItem;
import com.norlabex.common.util.JarGenerator;
import com.norlabex.common.util.exporting.ExportedModuleJar;
import com.norlabex.common.util.exporting.ExportingModule;
import com.norlabex.repository.GTRepositoryException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An export destination that stores exports in a zip or jar location.
 * 
 * 
 */
public abstract class AbstractJarExportDestination extends
		AbstractExportDestination {
	/**
	 * One jar is written through this generator for the whole life of the destination. close must
	 * be called to finish it.
	 */
	private JarGenerator jg;
	private OutputStream os;
	/**
	 * true only when this class opened the stream itself, which decides whether close also closes
	 * it.
	 */
	protected boolean userWantsJarFile;

	/**
	 * Constructor.
	 * 
	 * @param jarLocation
	 *            the permanent location to store the export
	 * @throws IOException
	 *             if any problem with jar
	 */
	public AbstractJarExportDestination(String jarLocation, String manifest)
			throws IOException {
		// Create the OutputStream
		os = new FileOutputStream(jarLocation);

		// Create the JarGenerator, closing the stream opened above if that fails
		try {
			jg = new JarGenerator(os, manifest);
		} catch (IOException ioe) {
			os.close();
			throw ioe;
		}
		// This destination owns the file stream, so close will close it too.
		userWantsJarFile = true;
	}

	/**
	 * Constructor.
	 * 
	 * @param os
	 *            the output stream to store the export
	 * @throws IOException
	 *             if any problem with jar
	 */
	public AbstractJarExportDestination(OutputStream os, String manifest)
			throws IOException {
		// Remember the OutputStream
		this.os = os;

		// Create the JarGenerator
		jg = new JarGenerator(os, manifest);
		// The caller owns this stream. close finishes the jar but leaves the stream open.
		userWantsJarFile = false;
	}

	/** {@inheritDoc} */
	public ImportExportStatusItem exportFile(String filename, byte[] contents) {

		// Set the result values
		String result = null;

		// Add the file
		try {
			// An entry that fails is reported as "Failure", and later entries can still be added.
			jg.addBinary(filename, contents);
			result = "Success";
		} catch (IOException ioe) {
			// Log the error
			ioe.printStackTrace();

			result = "Failure";
		}

		return new ImportExportStatusItem(filename, result);
	}

	/** {@inheritDoc} */
	public ImportExportStatusItem exportDirectory(String dirName) {

		// Set the result values
		String result = null;

		// Create the new directory
		try {
			// The same directory can be requested many times during an export. A duplicate-entry
			// error is reported as "Failure" but not printed.
			jg.addDirectory(dirName);
			result = "Success";
		} catch (IOException ioe) {
			// Log the error
			if (ioe.getMessage().indexOf("duplicate entry") == -1) {
				ioe.printStackTrace();
			}

			result = "Failure";
		}

		return new ImportExportStatusItem(dirName, result);
	}

	/** {@inheritDoc} */
	public ImportExportResponseResult exportRelease(
			ExportingModule[] exportingModules) {

		// The list of JAR files for the exported modules
		List exportModuleList = new ArrayList();

		// Loop over the list of modules
		for (int i = 0; i < exportingModules.length; i++) {

			try {

				// Get the module contents. Must be bytecodes...
				String moduleName = exportingModules[i].getModule();
				// The repository lookup needs a leading "/", but the jar entry keeps the module
				// name as given.
				if (!moduleName.startsWith("/")) {
					moduleName = "/".concat(moduleName);
				}

				// A module that fails to load is printed and skipped, so the remaining modules are
				// still exported.
				byte[] contents = repository.getModuleContents(moduleName,
						exportingModules[i].getLabel(), null);

				// Create an object to hold all of the info we need to export the
				// module
				ExportedModuleJar module = new ExportedModuleJar(exportingModules[i]
						.getModule(), contents);

				// Add it to the list
				exportModuleList.add(module);

			} catch (GTRepositoryException err) {
				// Log the error and go on with the next module
				err.printStackTrace();
			}
		}

		// Add the exported modules
		try {
			Iterator iter = exportModuleList.iterator();
			// Every module is fetched before any entry is written. One write error stops all
			// remaining entries.
			while (iter.hasNext()) {
				ExportedModuleJar module = (ExportedModuleJar) iter.next();
				jg.addBinary(module.getModuleName().concat(".jar"),
						module.getModuleContents());
			}
		} catch (Exception ioe) {
			// Log the error
			ioe.printStackTrace();
		}

		// Always returns null and never a result object, so callers get no status items from a
		// release export.
		return null;
	}

	/** {@inheritDoc} */
	public void close() throws IOException {
		// Close the jg to ensure file handles are closed; a stream we opened is closed even if
		// that fails
		try {
			jg.close();
		} catch (IOException ioe) {
			if (userWantsJarFile)
				os.close();
			throw ioe;
		}
		// Close the stream only if we opened it (only affects FileOutputStream
		// for the output stream implementations)
		if (userWantsJarFile) {
			try {
				// An error while closing is printed, not thrown.
				os.close();
			} catch (IOException ioe) {
				// Log the error
				ioe.printStackTrace();
			}
		}
	}

}
