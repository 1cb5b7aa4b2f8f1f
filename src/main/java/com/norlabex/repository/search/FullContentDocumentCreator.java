package com.norlabex.repository.search;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Creates Lucene Index Documents for Files using the full File content, with
 * various additional extracted values in it.
 * 
 * @see IndexXMLSAXParser
 */
public class FullContentDocumentCreator implements IIndexDocumentCreator {
	private final int pathLength;

	
	public FullContentDocumentCreator(String repositoryPath, String workspace) {
		// Plain concatenation, so the repository path must end with a separator, or the workspace
		// must start with one, for the strip length to line up.
		String fullRepositoryPath = repositoryPath + workspace;
		pathLength = fullRepositoryPath.length();
	}

	
	/**
	 * Each field is stored; name, path, type, innerType, javaClass and transactionBehaviour are
	 * indexed untokenized so they only match exactly, while contents and imports are tokenized.
	 */
	@Override
	public Document createDocument(File file) throws GTRepositoryIndexException {
		Document doc = new Document();
		String fileName = file.getName();
		
		// Drops the extension; a name with no dot makes lastIndexOf return -1 and substring throw.
		fileName = fileName.substring(0, fileName.lastIndexOf(".")); //$NON-NLS-1$
		
		// Lower-cased, so searches on this field must lower-case their terms too.
		doc.add(new Field(getNameTerm(), fileName.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		String path = stripRepositoryPath(file.getPath());
		final String repoPath = convertToRepositoryCompliantPath(path);
		doc.add(new Field(getPathTerm(), repoPath, Field.Store.YES, Field.Index.UN_TOKENIZED)); // include the directory structure

		IIndexXMLParser xmlParser = new IndexXMLSAXParser();
		xmlParser.parse(file);
		String type = xmlParser.getType();
		doc.add(new Field(getTypeTerm(), type, Field.Store.YES, Field.Index.UN_TOKENIZED));

		try {
			String xmlContents = xmlParser.getContents();
			// Corrupted or unreadable files still get a document, with empty contents and type
			// "Corrupted".
			doc.add(new Field(getTextTerm(), xmlContents, Field.Store.YES, Field.Index.TOKENIZED));
		} catch (Exception e) {
			throw new GTRepositoryIndexException(e);
		}

		String importPath = xmlParser.getImportString();
		doc.add(new Field(getImportTerm(), importPath, Field.Store.YES, Field.Index.TOKENIZED));

		String isInnerType = xmlParser.getInnerTypeStatus();
		doc.add(new Field(getInnerTypeTerm(), isInnerType, Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field(getJavaClassTerm(), xmlParser.getJavaClassString(), Field.Store.YES,
				Field.Index.UN_TOKENIZED));

		doc.add(new Field(getTransactionBehaviourTerm(), xmlParser.getTransactionBehaviour(), Field.Store.YES,
				Field.Index.UN_TOKENIZED));

		return doc;
	}


	@Override
	public String getJavaClassTerm() {
		return "javaClass"; //$NON-NLS-1$
	}

	
	/*
	 * Use the forward slash as it is a repository compliant file path
	 * separator.
	 */
	private String convertToRepositoryCompliantPath(String path) {
		return path.replace(File.separatorChar, '/');
	}

	
	/* Remove the repository and workspace path from the start of the file path */
	private String stripRepositoryPath(String path) {
		// The extra 1 skips the separator after the workspace path; for a 20-character base,
		// "<base>/a/b.xml" becomes "a/b.xml".
		return path.substring(pathLength + 1);
	}

	
	@Override
	public String getTextTerm() {
		return "contents"; //$NON-NLS-1$
	}

	
	@Override
	public String getNameTerm() {
		return "name"; //$NON-NLS-1$
	}

	
	@Override
	public String getPathTerm() {
		return "path"; //$NON-NLS-1$
	}

	
	@Override
	public String getTypeTerm() {
		return "type"; //$NON-NLS-1$
	}

	
	public String getImportTerm() {
		return "imports"; //$NON-NLS-1$
	}


	@Override
	public String getInnerTypeTerm() {
		return "innerType"; //$NON-NLS-1$
	}

	
	public String getTransactionBehaviourTerm() {
		return "transactionBehaviour"; //$NON-NLS-1$
	}


	/**
	 * Must list every field createDocument adds, or verifyDocumentStructure will accept incomplete
	 * documents.
	 */
	private List<String> getFields() {
		List<String> fields = new ArrayList();
		fields.add(getTextTerm());
		fields.add(getPathTerm());
		fields.add(getNameTerm());
		fields.add(getTypeTerm());
		fields.add(getImportTerm());
		fields.add(getInnerTypeTerm());
		fields.add(getJavaClassTerm());
		fields.add(getTransactionBehaviourTerm());
		return fields;
	}


	@Override
	public boolean verifyDocumentStructure(Document document) {
		List<String> fields = getFields();
		for (String fieldName : fields) {
			
			// only check for presence of field, treat null values as valid until expressly required that they aren't
			if (document.getField(fieldName) == null) {
				return false;
			}
		}
		return true;
	}

}
