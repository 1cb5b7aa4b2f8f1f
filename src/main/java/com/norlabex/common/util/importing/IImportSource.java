package com.norlabex.common.util.importing;

import com.norlabex.common.session.gtx.ImportExportResponseResult;

/**
 * A source that repository content is imported from, with the callbacks it makes while importing.
 */
public interface IImportSource {

	/**
	 * Imports everything the source holds.
	 * 
	 * @return the items imported
	 */
	public ImportExportResponseResult importRepository();

	/**
	 * Asked before each file is written.
	 * 
	 * @param fileName
	 *            the file about to be written
	 * @return true to write it, false to leave it (the item is then "Ignored")
	 */
	public boolean proceedWithFileOverWrite(String fileName);

	/**
	 * Progress callback, made as each item is imported.
	 * 
	 * @param name
	 *            the item imported
	 */
	public void itemImported(String name);

	/**
	 * Told that an existing item was overwritten.
	 * 
	 * @param fileName
	 *            the item overwritten
	 * @param type
	 *            its type name, or ""
	 */
	public void dealWithFileOverWrite(String fileName, String type);
}
