package com.norlabex.repository;

import java.io.File;

/**
 * Utility for resetting a repository during client testing
 */
public class RepositoryTestSetupHelper {

	/**
	 * Reset the specified repository location.
	 * @param dir the location of the repository to reset
	 * @throws GTRepositoryException if reset failed
	 */
	public static void deleteDirectory(String dir) throws GTRepositoryException {
		File repositoryDir = new File(dir);
		if (repositoryDir.exists()) {
			deleteDirectory(repositoryDir);
		}
	}

	/**
	 * Recursive delete: children are removed first, because File.delete fails on a directory that
	 * is not empty.
	 */
	private static void deleteDirectory(File dir) throws GTRepositoryException {
	    if (dir.isDirectory()) { 
	        File[] children = dir.listFiles();
	        if (children == null) {
	        	throw new GTRepositoryException("Failed to delete repository: cannot list directory: " + dir.getPath());
	        }
	        for (int i = 0; i < children.length; i++) { 
	        	if (children[i].isDirectory()) {
	        		deleteDirectory(children[i]);
	        	} else {
	        		if (!children[i].delete()) {
	        			try {
			        		// After a failed delete, a garbage collection and a one second pause
			        		// give the file one more chance before the method gives up.
			        		System.gc();
							// Allow time for the delete
		        			Thread.sleep(1000);
						} catch (InterruptedException e) {
							// Nothing to do here.
							e.printStackTrace();
						}
	        			// Try again
	        			if (!children[i].delete()) {
	                		// The first file that still fails stops the whole reset, so earlier
	                		// siblings may already be gone.
	                		throw new GTRepositoryException("Failed to delete repository: cannot delete file: " + children[i].getPath());
	        			}
	        		}
	        	}
	        }
	    }
		// The directory is now empty so delete it 
	    if (!dir.delete()) {
			// The directory gets one more try after a pause, but without the garbage collection
			// used for files.
			try {
				// Allow time for the delete
    			Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Nothing to do here.
				e.printStackTrace();
			}
			if (!dir.delete()) {
				throw new GTRepositoryException("Failed to delete repository: cannot delete directory: " + dir.getPath());
			}
	    }
	}

}
