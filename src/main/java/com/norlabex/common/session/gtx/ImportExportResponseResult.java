package com.norlabex.common.session.gtx;

import java.util.List;

/**
 * The result of an import or export: the list of items it reported.
 */
public class ImportExportResponseResult {

	private final List items;

	public ImportExportResponseResult(List items) {
		// The list is stored as given, so changes the caller makes to it show through getItems().
		this.items = items;
	}

	/**
	 * @return the very list given to the constructor (not a copy), or null
	 */
	public List getItems() {
		return items;
	}
}
