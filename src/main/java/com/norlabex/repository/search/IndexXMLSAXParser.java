/*
 * Extracts the searchable parts of one XML file in a single SAX pass. It collects the doctype name
 * as the type, an import string built from import elements, the Java bean class, the last
 * transactionBehaviour attribute seen, whether a PackageEntry element occurs, and contents made of
 * non-blank attribute values plus CDATA text. Element callbacks build the import string, the
 * lexical callbacks supply the doctype and CDATA boundaries, and the getters read the results
 * after parse returns. State accumulates, so a second parse on the same instance would append to
 * the first file's imports and contents.
 */
package com.norlabex.repository.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class IndexXMLSAXParser extends DefaultHandler implements IIndexXMLParser, LexicalHandler {

	/**
	 * Appended after each contents value and after each CDATA block. For example, attributes
	 * id="A1" and label="Run" give "A1 {:} Run {:} ".
	 */
	private static final String CONTENTS_SEPARATOR = " {:} "; //$NON-NLS-1$
	private boolean firstElementOfAnImportProcessed;
	private final StringBuilder importString;
	private final StringBuilder contents;
	private String javaClass;
	private String type;
	private String innerType;
	private boolean inCDATASection;
	private String transactionBehaviour = ""; //$NON-NLS-1$
	private static final String PACKAGE_SEPARATOR = "/"; //$NON-NLS-1$

	
	/**
	 * These defaults remain when nothing matches: type stays "Unknown" without a doctype,
	 * innerType stays "true" until a PackageEntry element is seen, and the class and imports stay
	 * empty.
	 */
	public IndexXMLSAXParser() {
		importString = new StringBuilder(""); //$NON-NLS-1$
		contents = new StringBuilder(""); //$NON-NLS-1$
		javaClass = ""; //$NON-NLS-1$
		innerType = "true"; //$NON-NLS-1$
		type = "Unknown"; //$NON-NLS-1$
	}


	/* (non-Javadoc)
	 * @see com.norlabex.repository.search.IIndexXMLParser#getContents()
	 */
	@Override
	public String getContents() {
		return contents.toString();
	}


	/* (non-Javadoc)
	 * @see com.norlabex.repository.search.IIndexXMLParser#getImportString()
	 */
	@Override
	public String getImportString() {
		// Trimmed to drop the space that endElement adds after the last import.
		return importString.toString().trim();
	}


	/* (non-Javadoc)
	 * @see com.norlabex.repository.search.IIndexXMLParser#getInnerTypeStatus()
	 */
	@Override
	public String getInnerTypeStatus() {
		return innerType;
	}


	/* (non-Javadoc)
	 * @see com.norlabex.repository.search.IIndexXMLParser#getType()
	 */
	@Override
	public String getType() {
		return type;
	}


	/* (non-Javadoc)
	 * @see com.norlabex.repository.search.IIndexXMLParser#getJavaClassString()
	 */
	@Override
	public String getJavaClassString() {
		return javaClass;
	}

	
	/* (non-Javadoc)
	 * @see com.norlabex.repository.search.IIndexXMLParser#getTransactionBehaviour()
	 */
	@Override
	public String getTransactionBehaviour() {
		return transactionBehaviour;
	}

	
	/* (non-Javadoc)
	 * @see com.norlabex.repository.search.IIndexXMLParser#parse(java.io.File)
	 */
	@Override
	public void parse(File fileToParse) {
		// Every failure is swallowed: the error is printed, type becomes "Corrupted" and contents
		// is emptied. Imports, class and the other values keep whatever was collected before the
		// failure, and callers get no exception.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileToParse);
			parse(fis);
		} catch (Exception e) {
			System.err.println("Unable to parse xml in file: " + fileToParse.getAbsoluteFile()); //$NON-NLS-1$
			System.err.println("Error was : " + e.getLocalizedMessage()); //$NON-NLS-1$
			System.err.println("File not indexed"); //$NON-NLS-1$
			type = "Corrupted"; //$NON-NLS-1$
			this.contents.setLength(0); // force to be reset as parser may contain partial file contents
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					System.err.println("Failed to close input stream for file " + fileToParse.getAbsolutePath() + " with message: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					e.printStackTrace(System.err);
				}
			}
		}
	}

	void parse(InputStream fis) throws ParserConfigurationException,
			SAXException, IOException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// do not resolve external entities nor load the external DTD; startDTD still gets the doctype name
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		SAXParser parser = saxParserFactory.newSAXParser();
		// Registering this object as lexical handler is what delivers startDTD, startCDATA and
		// endCDATA. Without it, type would stay "Unknown" and no CDATA text would be recorded.
		parser.setProperty("http://xml.org/sax/properties/lexical-handler", this); //$NON-NLS-1$
		// As a character stream, this UTF-8 reader takes the place of any encoding declared in the
		// XML itself.
		InputStreamReader inputStreamReader = new InputStreamReader(fis, Charset.forName("UTF-8")); //$NON-NLS-1$
		InputSource inputSource = new InputSource(inputStreamReader);
		parser.parse(inputSource, this);
	}

	/**
	 * Collects the imports, the Java bean class, the transaction behaviour and
	 * the attribute contents from each element.
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if(isPackageEntry(name)){
			innerType = "false"; //$NON-NLS-1$
		}else if (isSingleTypeOrPackageImportDeclaration(name)) {
			// Import string trace: ImportDeclaration appends "/", then PackageName elements com
			// and acme give "/com/acme", since the flag suppresses the separator before the first
			// name. A PackageEntryReference Foo adds "/Foo", and endElement adds a space, giving
			// "/com/acme/Foo ". An ImportPackageDeclaration with the same names ends as
			// "/com/acme/ ".
			firstElementOfAnImportProcessed = false;
			importString.append(PACKAGE_SEPARATOR);
		} else if (isPackageNameElement(name)) {
			if (firstElementOfAnImportProcessed)
				importString.append(PACKAGE_SEPARATOR);
			firstElementOfAnImportProcessed = true;
			importString.append(attributes.getValue("name")); //$NON-NLS-1$
		} else if (isPackageEntryReference(name)) {
			importString.append(PACKAGE_SEPARATOR);
			importString.append(attributes.getValue("name")); //$NON-NLS-1$
		} else if (isJavaBeanObjectDescriptor(name)) {
			javaClass = attributes.getValue("className"); //$NON-NLS-1$
		} else {
			// Only elements outside the branches above reach here. For them, a non-null
			// transactionBehaviour replaces any earlier one, so the last in document order wins.
			// All their non-blank attribute values, that one included, go to contents.
			String transactionBehaviourValue = attributes.getValue("transactionBehaviour"); //$NON-NLS-1$
			if (transactionBehaviourValue != null) {
				transactionBehaviour = transactionBehaviourValue;
			}
			appendToContentsString(attributes);
		}
	}

	private boolean isJavaBeanObjectDescriptor(String name) {
		return name.equals("JavaBeanObjectDescriptor"); //$NON-NLS-1$
	}

	private void appendToContentsString(Attributes attributes) {
		int numAttributes = attributes.getLength();

		for (int i = 0; i < numAttributes; i++) {
			String value = attributes.getValue(i);
			if (value.trim().length() > 0) {
				contents.append(value);
				contents.append(CONTENTS_SEPARATOR);
			}
		}
	}

	private boolean isPackageEntry(String name) {
		return name.equals("PackageEntry"); //$NON-NLS-1$
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// A package import ends with an extra separator, unlike a single-type import, and every
		// import ends with a space.
		if (isSingleTypeOrPackageImportDeclaration(name)) {
			if (isPackageImportDeclaration(name)) {
				importString.append(PACKAGE_SEPARATOR);
			}
			importString.append(" "); //$NON-NLS-1$
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text outside CDATA sections, such as plain element bodies, is not recorded.
		if (inCDATASection) {
			contents.append(ch, start, length); // record all of the script contents
		}
	}

	private boolean isPackageEntryReference(String name) {
		return name.equals("PackageEntryReference"); //$NON-NLS-1$
	}

	private boolean isPackageNameElement(String name) {
		return name.equals("PackageName"); //$NON-NLS-1$
	}

	private boolean isPackageImportDeclaration(String name) {
		return name.equals("ImportPackageDeclaration"); //$NON-NLS-1$
	}

	private boolean isSingleTypeOrPackageImportDeclaration(String name) {
		return isPackageImportDeclaration(name)
				|| name.equals("ImportDeclaration"); //$NON-NLS-1$
	}

	
	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {
	}


	@Override
	public void endCDATA() throws SAXException {
		inCDATASection = false;
		contents.append(CONTENTS_SEPARATOR); // separate blocks of script
	}


	@Override
	public void endDTD() throws SAXException {
	}


	@Override
	public void endEntity(String name) throws SAXException {
	}


	@Override
	public void startCDATA() throws SAXException {
		inCDATASection = true;
	}


	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		// Overwrites the "Unknown" default; a file without a DOCTYPE keeps it.
		type = name;
	}


	@Override
	public void startEntity(String name) throws SAXException {
	}

}
