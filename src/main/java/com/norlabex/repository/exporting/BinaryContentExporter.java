package com.norlabex.repository.exporting;

import com.norlabex.common.util.SearchResult;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IRepository;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports the binary content property of repository nodes as plain files under a target directory,
 * keeping each node's path as the relative file path.
 */
public class BinaryContentExporter {

  	/**
   	* Name of the binary property to export.
   	*/
	private static final String BINARY_CONTENT =
		"binaryContent"; // NOTTRANS 

  	/**
  	 * For each path in <code>paths</code>, this method tries to export the binary 
  	 * content of each node to <code>target</code>. If a node does not have binary
  	 * content skips it and will not contribute to the exporting process. 
  	 * @param repository
  	 * @param paths
  	 * @param target
  	 * @throws IOException 
  	 */
  	public static void exportBinaries(IRepository repository, List<String> paths, String target) throws IOException{
  		// Paths are exported in list order; an IOException from any write stops the loop, leaving
  		// earlier files written and later ones not.
  		for (String path : paths) {
  			exportBinary(repository, path, target);
		}
  	}
  	
  	/**
  	 * Converts a list of search results to a list of paths
  	 * @param searchResults
  	 * @return
  	 */
  	public static List<String> convertToPathList(List<SearchResult> searchResults){
  		List<String> paths = new ArrayList<String>();
  		for (SearchResult searchResult: searchResults) {
			// The extensionless path is used, so the exported file carries no repository
			// extension.
			String objectPath = searchResult.getPath().getExtensionlessSlashPath();  		
			paths.add(objectPath);
  		}
 		return paths;
  	}
  	
  	/**
  	 * Reads the binary content property of the node at <code>path</code> and writes it
  	 * to a file at the same relative path below the <code>target</code> directory. If the
  	 * property cannot be read the node is skipped.
  	 * @param repository
  	 * @param path
  	 * @param target
  	 * @throws IOException
  	 */
	public static void exportBinary(IRepository repository, String path, String target) throws IOException{
		// Only GTRepositoryException is swallowed, so a node that cannot be read is skipped, while
		// a failed write still reaches the caller as an IOException.
		try {
			IProperty property = repository.getProperty(path, BINARY_CONTENT);
			byte data[] = (byte [])property.getValue();
			writeBinaryFile(target, path, data);
		}
		catch(GTRepositoryException e){}
	}
	
  	/**
  	 * This method writes a byte array to a file
  	 * @param target
  	 * @param path
  	 * @param data
  	 * @throws IOException
  	 */
	private static void writeBinaryFile(String target, String path, byte[] data) throws IOException{
		// The repository path is resolved below target, so a path like "a/b/c" becomes the file
		// target/a/b/c.
		File targetFile = new File(target, path);
		File parentTargetFile = targetFile.getParentFile();
		// The mkdirs result is not checked; if the directories cannot be made, the
		// FileOutputStream below throws instead.
		parentTargetFile.mkdirs();
		BufferedOutputStream bos = null;
		try{
			FileOutputStream fos = new FileOutputStream(targetFile);
			bos = new BufferedOutputStream(fos);
			bos.write(data);
		}
		finally{
			// The buffered stream is null only when opening the file failed, and closing it also
			// flushes the buffered bytes to disk.
			if(bos != null){
				bos.close();
			}
		}
	}
}
