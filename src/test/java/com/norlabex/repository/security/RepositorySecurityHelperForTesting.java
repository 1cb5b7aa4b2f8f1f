package com.norlabex.repository.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Test helper class which implements most of the functionality of
 * RepositorySecurityHelper but which stores its configuration in a local
 * string.
 * 
 */
public class RepositorySecurityHelperForTesting extends RepositorySecurityHelper {
	/**
	 * Various functions work on a contents string. These functions apply 
	 * small changes and copy the contents back to the field when closed
	 * 
	 */

	private String contents;
	private String tempContents;

	public RepositorySecurityHelperForTesting() {
		super("users.dat");
		contents = "";
	}
	
	public RepositorySecurityHelperForTesting(String dataPath, String contents) {
		super(dataPath);
		this.contents = contents;		
	}
	

	protected PrintWriter createDataFileAppender() throws IOException {
		@SuppressWarnings("serial")
		StringWriter stringWriter = new StringWriter() {
			public void close() throws IOException {
				setContents(toString());
			}
		};
		PrintWriter writer = new PrintWriter(stringWriter);
		writer.print(contents);
		return writer;
	}

	protected BufferedReader createDataFileReader() throws IOException {
		BufferedReader reader = new BufferedReader(new StringReader(contents));
		return reader;
	}

	protected PrintWriter createFileWriter(File tempFile) throws IOException {
		@SuppressWarnings("serial")
		StringWriter stringWriter = new StringWriter() {
			public void close() throws IOException {
				setTempContents(toString());
			}
		};
		PrintWriter writer = new PrintWriter(stringWriter);
		return writer;
	}


	/**
	 * No real file is used. createFileWriter ignores its argument, and the delete in
	 * updateDataFile is skipped for null.
	 */
	@Override
	protected File createTemporaryFile() throws IOException {
		return null;
	}

	/**
	 * tempContents was set when the writer was closed, which happens before this call, so contents
	 * gets the rewritten text.
	 */
	protected void replaceDataFile(File tempFile) {
		contents = tempContents;
		tempContents = null;
	}
	
	
	

	
	
	
	
	
	
	
	
	
	void setContents(String contents) {
		this.contents = contents;
	}
	
	
	String getContents() {
		return contents;
	}
	

	void setTempContents(String tempContents) {
		this.tempContents = tempContents;
	}
}
