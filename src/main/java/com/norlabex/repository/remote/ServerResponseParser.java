package com.norlabex.repository.remote;

import com.norlabex.common.util.XML;
import com.norlabex.repository.GTRepositoryException;

import java.lang.reflect.Constructor;

import org.w3c.dom.Element;

/**
* utility class used by client to parse the server's response
*/
public class ServerResponseParser extends XMLUnwrapper {

	/**
	 * constructor
	 */
	public ServerResponseParser(){
		super();	
	}

	
	/** 
	* returns true if the response contained an exception 
	* expecting only one exception in a response
	*/
	public boolean isException(){
		// Searches under the top element for any EXCEPTION element; one or more gives true.
		int exceptionCount = countElements(getTopElement(), "EXCEPTION");
		return exceptionCount > 0;		
	}
	
	
	/** 
	* returns the exception object or null if there is none 
	*/
	public GTRepositoryException getException(){
		Element exceptionElement;
		String classname;
		String message;
		GTRepositoryException exception = null;
		
		// Only the first EXCEPTION element is used, and null is returned when there is none.
		exceptionElement = getFirstElementNamed(getTopElement(),"EXCEPTION");
		if(exceptionElement != null){
			classname = XML.getAttributeValue(exceptionElement,"class");
			message = XML.getAttributeValue(exceptionElement,"message");
			exception = createException(classname, message);
		}
		return exception;
	}
	
	
	/**
	* creates the appropriate exception based on the class name and message
	* that come from the server
	*/
	private GTRepositoryException createException(String classname, String message) {
		GTRepositoryException exception;
		Class clazz;
		// try appropriate class
		try {
			// The class name comes from the response, so it is loaded by name and checked before
			// any instance is made.
			clazz = this.getClass().getClassLoader().loadClass(classname);
			// only exception types may be instantiated from the server's class name
			if (!GTRepositoryException.class.isAssignableFrom(clazz)) {
				throw new ClassCastException(classname);
			}
			// try using the message string as an argument
			try {
				// A one-argument String constructor is tried first; only if it is missing is the
				// constructor with a cause tried, and null is passed as that cause.
				Constructor constructor = clazz.getConstructor(new Class[]{String.class});
				exception = (GTRepositoryException)constructor.newInstance(
					new Object[]{message});
			}
			// if that doesn't exist, try with nested exception param (null)
			catch (NoSuchMethodException e) {
				Constructor constructor = clazz.getConstructor(new Class[]{String.class, Throwable.class});
				exception = (GTRepositoryException)constructor.newInstance(
					new Object[]{message,null});
			}
		}
		catch (Exception e) {
			// the exception class is unknown here or cannot be constructed
			exception = new RemoteRepositoryException(
				"Cannot convert exception thrown to GTRepositoryException", e);
		}
		// This is never null: any failure to load, check or construct the class yields a
		// RemoteRepositoryException that wraps the cause.
		return exception;
	}
		
	
	/** 
	* gets the result object from the server 
	*/
	public Object getResult() {
		// even though there may be multiple Value tags, only get first one
		Element valueElement = getFirstElementNamed(getTopElement(),"VALUE");
		// Without a VALUE element the result is null, the same as a null value, so check
		// isException first.
		if(valueElement == null) {
			return null;
		}
		// parsed object is the correct local Java component
		Object retval = parseValue(valueElement, objectText);
		return retval;
	}
		
}
