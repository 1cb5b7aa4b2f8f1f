package com.norlabex.repository.search;

import java.io.File;

/**
 * One instance per file; the getters return the values gathered by the last parse call.
 */
public interface IIndexXMLParser {

	/**
	 * 
	 * @return the item type, taken from the name declared in the document's DTD
	 */
	public abstract String getType();

	/**
	 * 
	 * @return the contents extracted during the XML parsing process
	 */
	public abstract String getContents();

	/**
	 * 
	 * @return the imports extracted from the type declaration, separated by
	 *         spaces
	 */
	public abstract String getImportString();

	/**
	 * @return "false" if the XML contains a package entry, "true" otherwise
	 */
	public abstract String getInnerTypeStatus();

	/**
	 * @return the java bean class for a Java Bean
	 */
	public abstract String getJavaClassString();

	/**
	 * Parse the input File looking for indexable content
	 * @param fileToParse
	 */
	public abstract void parse(File fileToParse);

	/**
	 * 
	 * @return the transaction behaviour for any ExecutableObjectType found in the XML
	 */
	public abstract String getTransactionBehaviour();

}
