package com.norlabex.repository;

import com.norlabex.common.bpd.base.Definition;
import com.norlabex.common.repository.RepositoryEncoding;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

/**
 * A repository object that stores textual content.
 */
public class TextRepositoryObject extends AbstractTextRepositoryObject {
	/**
	 * Optional cached Definition. It is not part of equals, hashCode or toString.
	 */
	private Definition m_converted = null;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the repository item name
	 * @param typename
	 *            the repository typename
	 * @param extension
	 *            the file extension
	 * @param content
	 *            the text content
	 */
	public TextRepositoryObject(String name, String typename, String extension,
			String content) {
		super(name, typename, extension, content);
	}

	/**
	 * @see IRepositoryObject#getValue()
	 */
	public Object getValue() {
		return getContent();
	}

	/**
	 * Get the contents of the item as a reader.
	 * 
	 * @return the reader
	 * @throws IOException
	 *             if creating reader failed
	 */
	public Reader getValueAsReader() throws IOException {
		// Each call returns a fresh reader over the current content.
		return new StringReader(getContent());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		boolean equal = false;

		if (obj instanceof TextRepositoryObject) {
			TextRepositoryObject textObject = (TextRepositoryObject) obj;
			// Compares content here, then requires the superclass fields to match too.
			equal = equals(getContent(), textObject.getContent());
		}

		return (equal && super.equals(obj));
	}

	@Override
	public int hashCode() {
		// Content is left out of the hash. Objects that are equal still share a hash because
		// super.equals must also hold.
		return super.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("TextRepositoryObject[");
		buf.append("name='").append(getName()).append("',");
		buf.append("typename='").append(getTypename()).append("',");
		buf.append("extension='").append(getExtension()).append("',");
		buf.append("content='").append(getContent()).append("']");
		return buf.toString();
	}

	/**
	 * Fixed type code for text objects.
	 */
	public int getType() {
		return TEXT;
	}

	public long getSize() {
		try {
			// The size is in bytes of the repository encoding, not a character count, so
			// multi-byte characters count more than once.
			return getContent().getBytes(RepositoryEncoding.getRepositoryEncodingType()).length;
		} catch (UnsupportedEncodingException e) {
			// If the configured encoding is unknown, the size is measured with the platform
			// default encoding instead.
			e.printStackTrace(System.err);
			// Fall through and give the caller a default encoding interpretation
			return getContent().getBytes().length;
		}
	}
	
	/**
	 * Returns null until setConverted has been called.
	 */
	public Definition getConverted() {
		return m_converted;
	}

	public void setConverted(Definition converted) {
		m_converted = converted;
	}	
}
