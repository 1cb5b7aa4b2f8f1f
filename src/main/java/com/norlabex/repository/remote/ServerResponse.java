/*
 * Builds a server's XML reply through XMLWrapper's tag helpers, fixing the outer element to
 * RESPONSE and each value to VALUE. Callers call startResponse, write values or an exception, then
 * call endResponse so the RESPONSE element is closed. Lists and sets open a VALUE element that the
 * matching endList or endSet must close.
 */
package com.norlabex.repository.remote;

import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.common.session.gtx.VersionControlChange;
import com.norlabex.common.util.SearchResult;
import com.norlabex.repository.ContentEntry;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IPropertyData;
import com.norlabex.repository.IPropertyDefinition;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.RepositoryEntry;

/**
* XMLWrapper to use for server responses
* wraps the result as a VALUE element and uses RESPONSE element
*/
public class ServerResponse extends XMLWrapper {
	
	/**
	 * ServerResponseParser looks elements up by the literal names "VALUE" and "EXCEPTION", so
	 * these names must stay in step with it.
	 */
	private static final String RESPONSE_TAG = "RESPONSE";
	private static final String VALUE_TAG = "VALUE";

	
	/*
	 * constructor
	 */
	public ServerResponse(){
		super();
	}
	
	
	public void startResponse(){
		startTag(RESPONSE_TAG);
	}
	
	public void endResponse(){
		endTag(RESPONSE_TAG);
	}

	public void exception(GTRepositoryException e){
		// Written as one self-closing element; the parser rebuilds the exception from its class
		// and message attributes.
		output.append("<EXCEPTION");
		// The fully qualified name lets the parser load the class by name; if it cannot, the
		// client gets a RemoteRepositoryException instead.
		addAttribute("class", e.getClass().getName());
		// addAttribute escapes the message, so quotes or angle brackets in it cannot break the
		// markup.
		addAttribute("message",e.getMessage());
		output.append("/>\n");
	}


	/*****************************************************************
	 * NON-LIST ATOMIC VALUES
	 *****************************************************************/
	
	public void addValue(RepositoryEntry entry){
		// Each overload wraps its value in a VALUE element, but the parser's getResult reads only
		// the first VALUE, so a response should carry one top-level value.
		addValue(VALUE_TAG, entry);
	}

	public void addValue(SearchResult entry){
		addValue(VALUE_TAG, entry);
	}

	public void addValue(IRepositoryObject obj) {
		addValue(VALUE_TAG, obj);
	}

	public void addValue(IProperty property) {
		addValue(VALUE_TAG,property);
	}
	
	public void addValue(int value) {
		addValue(VALUE_TAG, value);
	}
	
	public void addValue(String value) {
		addValue(VALUE_TAG, value);
	}
	
	public void addValue(IVersionHistory value) {
		addValue(VALUE_TAG, value);
	}
	
	public void addValue(boolean value) {
		addValue(VALUE_TAG, value);
	}
	
	public void addValue(byte[] value) {
		addValue(VALUE_TAG, value);
	}
	
	public void addValue(RepositoryUserInfo info) {
		addValue(VALUE_TAG, info);
	}
	
	public void addValue(IPropertyDefinition definition) {
		addValue(VALUE_TAG, definition);
	}
	
	public void addValue(ContentEntry entry) {
		addValue(VALUE_TAG, entry);
	}
	
	public void addValue(IPropertyData propertyData) {
		addValue(VALUE_TAG, propertyData);
	}
	
	public void addValue(VersionControlChange change) {
		addValue(VALUE_TAG, change);
	}
	

	/************************************************************
	 * AGGREGATE VALUES
	 ***********************************************************/
	public void startList() {
		startList(VALUE_TAG);
	}
	
	public void endList() {
		// Closes the VALUE element opened by startList, so calls must nest correctly before
		// endResponse.
		endTag(VALUE_TAG);
	}

	public void startSet() {
		startSet(VALUE_TAG);
	}
	
	public void endSet() {
		endTag(VALUE_TAG);
	}
	
}
