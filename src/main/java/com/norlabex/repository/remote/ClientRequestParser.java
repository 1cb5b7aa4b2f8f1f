package com.norlabex.repository.remote;

import com.norlabex.common.util.XML;

import org.w3c.dom.Element;

////////////////////////////////////////////////////////////
// Parse the ClientRequestParser XML for the RemoteRepository
// class.
// Methods of parser correspond to all the methods (by command)
// of the server
////////////////////////////////////////////////////////////

//////// CLASS ////////

/**
 *
 * <p>Description:
 *
 * Parses an XML <COMMAND></COMMAND> structure. The attributes are the methods that are
 * being run.
 *
 * <COMMAND command=”method name”>
 *  <PARAMETER name=”parameter name”>
 *     Parameter value
 *  </PARAMETER>.
 *  <PARAMETER name=”parameter name”>
 *     Parameter value
 *  </PARAMETER>.
 * </COMMAND>
 *
 * @see ClientRequest
 */
public class ClientRequestParser extends XMLUnwrapper
{

///// METHODS /////

	/**
	 * Get the method name from a "<COMMAND>" structure
	 *
	 * @return holds a <code>String</code> containing the method name that
	 * 		   will be run.
	 */
	public String getCommand()
	{
		// The method name comes from the "command" attribute of the top element parsed beforehand.
		String command = XML.getAttributeValue(getTopElement(), "command");
		return command;
	}

	/**
	 * The returned type depends on how the value was encoded by ClientRequest; callers cast it to
	 * the type they expect.
	 */
	public Object getParameterValue(String name)
	{
		// Get the top element
		Element topElement = getTopElement();
		return getNamedValue(topElement, "PARAMETER", name);
	}

}
