/*
 * Buffers indexing requests and replays them in batches on a background thread once requests
 * pause. Each write method wraps its arguments in an IndexingOp, stamps lastRequestTime and
 * appends the op to indexesToPerform. The daemon thread wakes every SLEEP_TIME ms. When no request
 * arrived in the last SLEEP_TIME ms, it takes the whole list and runs it against the wrapped
 * indexer, between prepareForBatchIndexing and finishedBatchIndexing. Queries, status checks and
 * shutdown go straight to the wrapped indexer without queuing, so search results do not reflect
 * requests that are still queued.
 */
package com.norlabex.repository.search;

import com.norlabex.common.util.SearchResult;
import com.norlabex.repository.GTRepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Optimized indexer that performs indexing in batch once indexing activity on
 * the repository slows down. This assumes that once a batch of index requests
 * becomes manageable a certain amount of time has elapsed since the last import
 * or update. If indexing activity restarts for a new batch should commence.
 *
 */
public class BatchIndexer implements IIndexer {

	/**
	 * Holds pending ops in request order. Every read and write synchronizes on this list object,
	 * so the field must not be reassigned.
	 */
	volatile List indexesToPerform = new ArrayList();

	IIndexer indexer;

	/**
	 * The wall-clock time of the most recent request, written by
	 * producers and read by the indexing thread.
	 */
	volatile long lastRequestTime;

	/**
	 * Serves both as the polling interval of the indexing thread and as the quiet period required
	 * before a batch runs.
	 */
	static int SLEEP_TIME = 1000;

	private final Thread indexingThread;

	/**
	 * Volatile, so the indexing thread sees a shutdown request made on another thread.
	 */
	volatile boolean shutdownThread;

	/**
	 * True from the moment a batch is taken off the queue until its ops end. This keeps
	 * isIndexUpToDate from reporting true while the queue is empty but a batch is still running.
	 */
	private boolean indexWorkRequired;

	interface IndexingOp {
		void performIndexingOp() throws GTRepositoryException;
	}

	/**
	 * The file ops below skip their work when the wrapped indexer reports corruption;
	 * IndexWorkspace and IndexPath run regardless.
	 */
	private class AddNewFileToIndex implements IndexingOp {
		private final String filePath;
		private final boolean recursiveUpdate;

		AddNewFileToIndex(String path, boolean recursive) {
			this.filePath = path;
			this.recursiveUpdate = recursive;
		}

		public void performIndexingOp() throws GTRepositoryException {
			if (indexer.isCorrupted()) {
				return;
			}
			indexer.addNewFileToIndex(filePath, recursiveUpdate);
		}

	}

	private class IndexModule implements IndexingOp {
		private final String moduleName;

		IndexModule(String module) {
			this.moduleName = module;
		}

		public void performIndexingOp() throws GTRepositoryException {
			if (indexer.isCorrupted()) {
				return;
			}
			indexer.indexModule(moduleName);
		}

	}

	private class IndexWorkspace implements IndexingOp {

		public void performIndexingOp() throws GTRepositoryException {
			indexer.indexWorkspace();
		}

	}

	
	private class IndexPath implements IndexingOp {
		private final String path;

		IndexPath(String path) {
			this.path = path;
		}

		public void performIndexingOp() throws GTRepositoryException {
			indexer.indexPath(path);
		}

	}


	private class UpdateFile implements IndexingOp {
		private final String filePath;
		private final boolean recursiveUpdate;

		UpdateFile(String path, boolean recursive) {
			this.filePath = path;
			this.recursiveUpdate = recursive;
		}

		public void performIndexingOp() throws GTRepositoryException {
			if (indexer.isCorrupted()) {
				return;
			}
			indexer.updateFile(filePath, recursiveUpdate);
		}

	}

	private class DeleteFile implements IndexingOp {
		private final String filePath;
		private final boolean recursiveUpdate;

		DeleteFile(String path, boolean recursive) {
			this.filePath = path;
			this.recursiveUpdate = recursive;
		}

		public void performIndexingOp() throws GTRepositoryException {
			if (indexer.isCorrupted()) {
				return;
			}
			indexer.deleteFile(filePath, recursiveUpdate);
		}

	}

	public BatchIndexer(IIndexer indexer) {
		this.indexer = indexer;
		indexingThread = new Thread() {

			public void run() {
				try {
					while (!shutdownThread) {
						// The thread sleeps first, then checks for quiet. A batch runs only on a
						// wake-up at which the last request is older than SLEEP_TIME, so a steady
						// stream of requests keeps postponing it.
						sleep(SLEEP_TIME);
						if (lowIndexRequestActivity()) {
							performAnyPendingIndexes();
							// Restores normal priority after performAnyPendingIndexes may have
							// raised it to maximum for a batch.
							setPriority(Thread.NORM_PRIORITY);
						}
					}
				} catch (InterruptedException err) {
					// An interrupt ends the loop, after which no further batches run.
					System.out.println("Index thread terminated as it was interrupted");
				}
			}
		};
		indexingThread.setName("BatchIndexer");
		indexingThread.setDaemon(true);
		indexingThread.setPriority(Thread.NORM_PRIORITY);
		indexingThread.start();
	}

	Thread getThread() {
		return indexingThread;
	}

	/**
	 * With SLEEP_TIME 1000: a last request at 10,000 ms and now 10,800 gives 800, so this is
	 * false; at 11,001 it is true. With no request ever made, lastRequestTime is 0, so this holds
	 * from the start.
	 */
	boolean lowIndexRequestActivity() {
		return System.currentTimeMillis() - lastRequestTime > SLEEP_TIME;
	}

	void performAnyPendingIndexes() {
		List workingList = getOperationsToPerform();
		if (workingList != null) {
			try {
				prepareForBatchIndexing();
				// Raised only once prepareForBatchIndexing has succeeded.
				indexingThread.setPriority(Thread.MAX_PRIORITY);
				performIndexOperations(workingList);
			} catch (GTRepositoryException e) {
				e.printStackTrace();
			} finally {
				this.indexWorkRequired = false;
			}
			// Runs whether or not prepare or an op failed. Failures are only printed, and taken
			// ops are not put back on the queue.
			try {
				this.finishedBatchIndexing();
			} catch (GTRepositoryException err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * The first op that throws ends the loop, so the remaining ops of that batch are not run.
	 */
	private void performIndexOperations(List workingList) throws GTRepositoryException {
		Iterator iter = workingList.iterator();
		while (iter.hasNext()) {
			IndexingOp op = (IndexingOp) iter.next();
			op.performIndexingOp();
		}
	}

	/**
	 * Returns null for an empty queue. Otherwise it copies and clears the queue and sets
	 * indexWorkRequired under one lock, so producers can keep adding while the copy is processed.
	 */
	private List getOperationsToPerform() {
		synchronized (indexesToPerform) {
			if (indexesToPerform.size() == 0) {
				return null;
			} else {
				List workingList = new ArrayList(indexesToPerform.size());
				workingList.addAll(indexesToPerform);
				indexesToPerform.clear();
				this.indexWorkRequired = true;
				return workingList;
			}
		}
	}

	private void addIndexToPerform(IndexingOp op) {
		// Stamped on every request, so each new request pushes the next batch back by at least
		// SLEEP_TIME.
		lastRequestTime = System.currentTimeMillis();
		synchronized (indexesToPerform) {
			indexesToPerform.add(op);
		}
	}

	public void addNewFileToIndex(String filePath, boolean recursiveUpdate) throws GTRepositoryException {
		addIndexToPerform(new AddNewFileToIndex(filePath, recursiveUpdate));
	}

	public void deleteFile(String filePath, boolean recursiveUpdate) throws GTRepositoryException {
		addIndexToPerform(new DeleteFile(filePath, recursiveUpdate));
	}

	public boolean hasIndex() {
		return indexer.hasIndex();
	}

	public void indexModule(String moduleName) throws GTRepositoryIndexException {
		addIndexToPerform(new IndexModule(moduleName));
	}

	public void indexWorkspace() throws GTRepositoryIndexException {
		addIndexToPerform(new IndexWorkspace());
	}

	public void indexPath(String path) throws GTRepositoryIndexException {
		addIndexToPerform(new IndexPath(path));		
	}

	public List search(String searchValue, String baseLocation, int searchType, boolean advancedTextSearch)
			throws GTRepositoryException {
		return indexer.search(searchValue, baseLocation, searchType, advancedTextSearch);
	}

	public void updateFile(String filePath, boolean recursiveUpdate) throws GTRepositoryException {
		addIndexToPerform(new UpdateFile(filePath, recursiveUpdate));
	}

	public void finishedBatchIndexing() throws GTRepositoryException {
		indexer.finishedBatchIndexing();
	}

	public void prepareForBatchIndexing() throws GTRepositoryException {
		indexer.prepareForBatchIndexing();
	}

	public boolean isIndexUpToDate() {
		synchronized (indexesToPerform) {
			// Reports up to date only when nothing is queued, no taken batch is still running, and
			// the wrapped indexer agrees.
			return indexesToPerform.size() == 0 && !indexWorkRequired && indexer.isIndexUpToDate();
		}
	}

	public void shutdown() {
		// The thread sees the flag only after its current sleep and may still run one batch first.
		// The wrapped indexer, by contrast, is shut down at once on the caller's thread.
		this.shutdownThread = true;
		indexer.shutdown();
	}

	public boolean isCorrupted() {
		return indexer.isCorrupted();
	}

	public List<com.norlabex.common.util.SearchResult> searchForTextInTypes(String searchText, List<String> types) throws GTRepositoryException {
		return this.indexer.searchForTextInTypes(searchText, types);
	}

	public boolean requiresUpgrade() {
		return indexer.requiresUpgrade();
	}

}
