package com.norlabex.repository.search;

import com.norlabex.common.util.SearchResult;
import com.norlabex.repository.GTRepositoryException;

import java.util.List;

/**
 * Implemented both by a real index and by the batching wrapper, whose update methods only queue
 * work and return at once.
 */
public interface IIndexer {
	/**
	 * Index of all items in the entire workspace.
	 * 
	 * @throws GTRepositoryException
	 */
	public abstract void indexWorkspace() throws GTRepositoryException;

	/**
	 * Declares the narrower index exception, unlike the other update methods.
	 */
	public abstract void indexPath(String path) throws GTRepositoryIndexException;
	
	/**
	 * Index of an entire module.
	 * @param moduleName the name of the module
	 * @throws GTRepositoryException
	 */
	public abstract void indexModule(String moduleName)
			throws GTRepositoryException;

	/**
	 * 
	 * @param searchValue
	 *            the term used to search on
	 * @param baseLocation
	 *            the starting location from which to scan
	 * @param searchType
	 *            the type of item to search for
	 * @param advancedTextSearch
	 *            whether to perform an advanced text search
	 * @return the list of Search Results that contain id, location and type of
	 *         the Index Search hits.
	 * @throws GTRepositoryException
	 */
	public abstract List<SearchResult> search(String searchValue,
			String baseLocation, int searchType, boolean advancedTextSearch)
			throws GTRepositoryException;

	/**
	 * 
	 * @return true, if an Index has previously been created for the entire
	 *         workspace
	 */
	public abstract boolean hasIndex();

	/**
	 * Updates an index for the specified file.
	 * 
	 * @param filePath
	 *            path to update
	 * @param recursive
	 *            whether to perform recursively
	 * @throws GTRepositoryException
	 */
	public abstract void updateFile(String filePath, boolean recursive)
			throws GTRepositoryException;

	/**
	 * Deletes an index for the specified file.
	 * 
	 * @param filePath
	 *            path to delete
	 * @param recursive
	 *            whether to perform recursively
	 * @throws GTRepositoryException
	 */
	public abstract void deleteFile(String filePath, boolean recursive)
			throws GTRepositoryException;

	/**
	 * Add the values from a new file into the index.
	 * 
	 * @param filePath
	 *            path to add
	 * @param recursive
	 *            whether to perform recursively
	 * @throws GTRepositoryException
	 */
	public abstract void addNewFileToIndex(String filePath, boolean recursive)
			throws GTRepositoryException;

	/**
	 * Before conducting a batch indexing operation preparation is required.
	 * @throws GTRepositoryException 
	 */
	public abstract void prepareForBatchIndexing() throws GTRepositoryException;

	/**
	 * After conducting a batch indexing operation this is called to perform any
	 * appropriate finishing steps.
	 * @throws GTRepositoryException 
	 */
	public abstract void finishedBatchIndexing() throws GTRepositoryException;

	/**
	 * 
	 * @return whether the Index is up to date. In a batched indexing scenario
	 *         this allows us to determine whether any Index changing activity is
	 *         pending.
	 */
	public abstract boolean isIndexUpToDate();

	/**
	 * Terminate any active Indexing operations, or other background operations.
	 */
	public abstract void shutdown();

	/**
	 * 
	 * @return true if the Index has entered a corrupt state.
	 */
	public abstract boolean isCorrupted();

	/**
	 * Searches the stored index immediately; pending batched updates are not reflected.
	 */
	public abstract List<com.norlabex.common.util.SearchResult> searchForTextInTypes(String searchText, List<String> types) throws GTRepositoryException;

	/**
	 * 
	 * @return true if the Index structure has changed and users should be requested to rebuild the Index
	 */
	public boolean requiresUpgrade();
	
}
