package com.norlabex.repository.exporting;

import com.norlabex.common.session.gtx.ImportExportResponseResult;
import com.norlabex.common.session.gtx.ImportExportStatusItem;
import com.norlabex.common.util.exporting.ExportingModule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An export destination that stores exports in a filesystem location.
 * 
 * 
 */
public abstract class AbstractFileSystemExportDestination extends
		AbstractExportDestination {
	/**
	 * Root directory that all exported names are resolved against.
	 */
	private final String prefix;

	/**
	 * Constructor.
	 * 
	 * @param file
	 *            the permanent location to store the export
	 * 
	 */
	public AbstractFileSystemExportDestination(String file) {
		this.prefix = file;
	}

	/** {@inheritDoc} */
	public ImportExportStatusItem exportFile(String filename, byte[] contents) {
		// Create the file object
		File file = new File(prefix, filename);

		// Set the result values
		String result = "Success";
		String reason = "";

		// Makes sure the parent directory exists. With no "/" this is "", which resolves to the
		// root itself.
		int lastSlash = filename.lastIndexOf("/");

		String parentDir = filename.substring(0, lastSlash + 1);

		// A failed directory creation is not checked here. It shows up as a failed write instead.
		exportDirectory(parentDir);
		// Get the output stream
		BufferedOutputStream outStream = null;
		try {
			outStream = new BufferedOutputStream(new FileOutputStream(file));
			outStream.write(contents);
		} catch (FileNotFoundException fnfe) {
			result = "Failure";
			// The reason is set only when the platform message contains "Permission denied".
			// getMessage may return null, in which case this throws.
			if (fnfe.getMessage().contains("Permission denied")){
				reason = "Permission Denied";
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "Failure";
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failure to close can still turn an earlier success into "Failure", since
				// buffered bytes are flushed on close.
				result = "Failure";
			}
		}
		return new ImportExportStatusItem(filename, result, reason);
	}

	/** {@inheritDoc} */
	public ImportExportStatusItem exportDirectory(String dirName) {
		// An existing entry counts as success even if it is a file and not a directory.
		File file = new File(prefix, dirName);

		// Set the result values
		String result = "";

		// If the directory exists, return success
		if (file.exists()) {
			result = "Success";
		} else {
			// Create the new directory
			result = file.mkdirs() ? "Success" : "Failure";
		}

		return new ImportExportStatusItem(dirName, result);
	}

	/** {@inheritDoc} */
	public ImportExportResponseResult exportRelease(
			ExportingModule[] exportingModules) {
		// The filesystem destination does not support release export.
		throw new UnsupportedOperationException("Not implemented");
	}

	/** {@inheritDoc} */
	public void close() {
		// Nothing to do here
	}

}
