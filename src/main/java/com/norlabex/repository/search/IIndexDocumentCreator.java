package com.norlabex.repository.search;

import java.io.File;

import org.apache.lucene.document.Document;

/**
 * Builds index documents and names the field keys; searches and verification must use these same
 * keys.
 */
public interface IIndexDocumentCreator {

	/**
	 * 
	 * @param file
	 *            the file used to create the Document
	 * @return the created Document
	 * @throws GTRepositoryIndexException
	 * @see org.apache.lucene.document.Document
	 */
	public abstract Document createDocument(File file)
			throws GTRepositoryIndexException;

	/**
	 * 
	 * @return the {@link Term} used for the Document text contents
	 */
	public abstract String getTextTerm();

	/**
	 * 
	 * @return the {@link Term} used for the Document path
	 */
	public abstract String getPathTerm();

	/**
	 * 
	 * @return the {@link Term} used for the Document name
	 */
	public abstract String getNameTerm();

	/**
	 * 
	 * @return the {@link Term} used for the Document type
	 */
	public abstract String getTypeTerm();
	
	/**
	 * 
	 * @return the {@link Term} used for the Document imports
	 */
	public abstract String getImportTerm();

	/**
	 * 
	 * @return the {@link Term} used for the inner type
	 */
	public abstract String getInnerTypeTerm();

	/**
	 * 
	 * @return the {@link Term} representing JavaBeanClassDescriptor.getClassName()
	 */
	public abstract String getJavaClassTerm();
	
	/**
	 * 
	 * @return the {@link Term} representing {@link ExecutableObjectDescriptor}.getTransactionBehaviour()
	 */
	public abstract String getTransactionBehaviourTerm();

	/**
	 * Ensures that the structure of the document contains all of the expected
	 * fields.
	 * @param document the {@link Document} to verify
	 * @return boolean true if the document provided matches the expected structure of fields
	 */
	public abstract boolean verifyDocumentStructure(Document document);

}
