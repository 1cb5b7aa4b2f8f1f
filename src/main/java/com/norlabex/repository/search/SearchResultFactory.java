/*
 * Builds a SearchResult from one Lucene Document, reading each value from the field whose name the
 * IIndexDocumentCreator supplies. createSearchResult calls one helper per value. Each helper turns
 * a missing field into a default: an empty string, or false for the inner-type flag. The displayed
 * name is cut from the path field, and the same path is also parsed into the result's ObjectPath.
 */
package com.norlabex.repository.search;

import com.norlabex.common.session.gtx.ObjectPath;
import com.norlabex.common.util.SearchResult;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class SearchResultFactory {
	public static SearchResult createSearchResult(Document doc, IIndexDocumentCreator indexDocumentCreator) {
		String type = getType(doc, indexDocumentCreator);
		String name = getName(doc, indexDocumentCreator);
		boolean isInnerType = getInnerTypeStatus(doc, indexDocumentCreator);
		String javaClass = getJavaClass(doc, indexDocumentCreator);
		String transactionBehaviour = getTransactionBehaviour(doc, indexDocumentCreator);
		
		return new SearchResult(
				ObjectPath.create(doc.get(indexDocumentCreator.getPathTerm())), 
				name, type, isInnerType, javaClass, transactionBehaviour);
	}

	private static boolean getInnerTypeStatus(Document doc,
			IIndexDocumentCreator indexDocumentCreator) {
		Field innerTypeField = doc.getField(indexDocumentCreator.getInnerTypeTerm());
		boolean value = false;
		if(innerTypeField != null) {
			// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
			// stored text counts as false.
			value = Boolean.parseBoolean(innerTypeField.stringValue());	
		}
		
		return value;
	}

	private static String getName(Document doc,
			IIndexDocumentCreator indexDocumentCreator) {
		Field fieldPath = doc.getField(indexDocumentCreator.getPathTerm());
		String value = "";
		if(fieldPath != null) {
			// Get the name of the object from the path

			String path = fieldPath.stringValue();	
			int lastSlash = path.lastIndexOf("/");
			int dot = path.lastIndexOf(".");
			// Takes the text between the last slash and the last dot, so "a/b/Foo.xml" gives
			// "Foo". With no slash, lastSlash is -1 and the name starts at index 0.
			value = path.substring( lastSlash + 1, dot);
		}
		
		return value;
	}

	private static String getType(Document doc,
			IIndexDocumentCreator indexDocumentCreator) {
		String type = doc.get(indexDocumentCreator.getTypeTerm());
		if(type == null) {
			type = "";
		}
		return type;
	}

	private static String getJavaClass(Document doc,
			IIndexDocumentCreator indexDocumentCreator) {
		Field javaClassField = doc.getField(indexDocumentCreator.getJavaClassTerm());
		String value = "";
		if(javaClassField != null) {
			value = javaClassField.stringValue();
		}
		
		return value;
	}
	
	private static String getTransactionBehaviour(Document doc,
			IIndexDocumentCreator indexDocumentCreator) {
		String transactionBehaviour = doc.get(indexDocumentCreator.getTransactionBehaviourTerm());
		if(transactionBehaviour == null) {
			transactionBehaviour = "";
		}
		
		return transactionBehaviour;
	}
}
