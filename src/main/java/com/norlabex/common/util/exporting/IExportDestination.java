package com.norlabex.common.util.exporting;

import com.norlabex.common.session.gtx.ImportExportStatusItem;

import java.io.IOException;

/**
 * A destination that repository content is exported to.
 */
public interface IExportDestination {

	/**
	 * Writes one file.
	 * 
	 * @param fileName
	 *            the file name
	 * @param contents
	 *            the file contents
	 * @return the outcome for the file
	 */
	public ImportExportStatusItem exportFile(String fileName, byte[] contents);

	/**
	 * Creates one directory.
	 * 
	 * @param dirName
	 *            the directory name
	 * @return the outcome for the directory
	 */
	public ImportExportStatusItem exportDirectory(String dirName);

	/**
	 * Progress callback, made as each item is exported.
	 * 
	 * @param name
	 *            the item exported
	 */
	public void itemExported(String name);

	/**
	 * Finishes the export and releases the destination.
	 * 
	 * @throws IOException
	 *             if the destination cannot be completed
	 */
	public void close() throws IOException;
}
