package com.norlabex.repository.exporting;

/**
 * Implementation of a simple export destination for the file system which throws
 * away itemExported messages to avoid having to wrap export calls with empty callbacks.
 * 
 */
public class NonInteractiveFileSystemExporter extends
		AbstractFileSystemExportDestination {
	
	/**
	 * Export destination that writes under destinationDirectory and reports nothing per item.
	 */
	public NonInteractiveFileSystemExporter(String destinationDirectory) {
		super(destinationDirectory);
	}

	/**
	 * Progress callbacks are dropped so callers need not supply an empty listener.
	 */
	@Override
	public void itemExported(String name) {
		//do nothing
	}

}
