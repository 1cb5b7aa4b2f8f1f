package com.norlabex.repository.filesystem;

import com.norlabex.common.repository.RepositoryEncoding;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.TextRepositoryObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Text object whose file content is read only when it is first requested.
 */
public class DeferredReadingTextRepositoryObject extends TextRepositoryObject implements IRepositoryObject {

	private final IFile file;
	/**
	 * Set before the read starts, so a failed read is never retried and the content stays as it
	 * was; also set when content is set, so the file never overwrites it.
	 */
	private boolean readContent;
	/**
	 * Defaults to the repository encoding; changing it after the first read does not reread the
	 * content.
	 */
	private String encoding = RepositoryEncoding.getRepositoryEncodingType();
	
	public DeferredReadingTextRepositoryObject(String name, String typename, String extension, IFile file) {
		super(name, typename, extension, null);
		this.file = file;
		this.readContent = false;
	}
	
	@Override
	protected String getContent() {
		readContent();
		return super.getContent(); 
	}

	private void readContent() {
		if (!readContent) {
			readContent = true;
			Reader reader = null;
			try {
				StringBuilder sb = new StringBuilder();
				reader = getValueAsReader();
				char[] cbuf = new char[4096];
				// Reads in 4096-char chunks until end of stream; an empty file yields an empty
				// string.
				for (int read = reader.read(cbuf); read != -1; read = reader.read(cbuf)) {
					sb.append(cbuf, 0, read);
				}
				super.setContent(sb.toString());
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) { /*ignore*/ }
				}
			}
		}
	}
	
	@Override
	public long getSize() {
		// Reports the file's byte length on disk, which can differ from the character count of the
		// content.
		return file.getFile().length();
	}

	@Override
	public Reader getValueAsReader() throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file.getFile()), encoding));
	}
	
	/**
	 * Set the encoding used to read the file
	 * @param newEncoding the new encoding to use
	 */
	public void setEncoding(String newEncoding) {
		encoding = newEncoding;
	}
	

	/**
	 * Sets the content on this object. Will first set the encoding
	 * so that the content is encoded correctly before it is set
	 * 
	 * @param newContent The new content
	 * @param newEncoding The encoding to use to encode the content
	 */
	public void setContent(String newContent, String newEncoding) {
		// Later reads through getValueAsReader also use this encoding.
		encoding = newEncoding;
		readContent = true;
		try {
			// Round-trips the text through newEncoding, so characters the encoding cannot
			// represent are replaced before storing.
			newContent = new String(newContent.getBytes(newEncoding), newEncoding);
			setContent(newContent);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
