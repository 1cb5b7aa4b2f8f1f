package com.norlabex.repository.remote;

import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IPropertyData;
import com.norlabex.repository.IPropertyDefinition;
import com.norlabex.repository.IRepositoryObject;

import java.util.List;
import java.util.Properties;

////////////////////////////////////////////////////////////
// Please add the ClientRequestParser parser if you add a
// new public method to this class
////////////////////////////////////////////////////////////

//////// CLASS ////////

/**
 *
 * <p>Description:
 *
 * Construct an XML <COMMAND></COMMAND> structure. The attributes are the methods that are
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
 */
class ClientRequest extends XMLWrapper
{

///// METHODS /////

	/**
	 * Construct a "<COMMAND>" XML structure
	 *
	 * @param command holds a <code>String</code> containing the method name
	 * 		  that will be run.
	 */
	public void startCommand(String command)
	{
		output.append("<COMMAND");
		addAttribute("command", command);
		output.append(">\n");
	}

	/**
	 * Adds the closing "</COMMAND>" tag
	 *
	 */
	public void endCommand()
	{
		output.append("</COMMAND>\n");
 	}

	/**
	 * Add "<PARAMETER>" structure to the "<COMMAND>" structure
	 *
	 */
	public void addParameter(String name, String value)
	{
		addNamedValue("PARAMETER", name, value);
	}

	/**
	 * Every overload delegates to the same named-value encoding, so the server side reads each one
	 * back with a single call to getParameterValue.
	 */
	public void addParameter(String name, boolean value)
	{
		addNamedValue("PARAMETER", name, value);
	}

	public void addParameter(String name, IRepositoryObject obj)
	{
		addNamedValue("PARAMETER", name, obj);
	}

	public void addParameter(String name, IProperty property)
	{
		addNamedValue("PARAMETER", name, property);
	}

	/**
	 * Uses the long named-value form instead of the plain one.
	 */
	public void addLongParameter(String name, String value)
	{
		addLongNamedValue("PARAMETER", name, value);
	}

	public void addParameter(String name, RepositoryUserInfo ui)
	{
		addNamedValue("PARAMETER", name, ui);
	}

	public void addParameter(String name, IPropertyDefinition pd)
	{
		addNamedValue("PARAMETER", name, pd);
	}

	public void addParameter(String name, IPropertyData pd)
	{
		addNamedValue("PARAMETER", name, pd);
	}

	public void addParameter(String name, Properties properties)
	{
		addNamedValue("PARAMETER", name, properties);
	}

	/**
	 * When an argument is null, the matching overload is chosen at compile time, so it must be
	 * cast to the intended type.
	 */
	public void addParameter(String name, List<String> types)
	{
		addNamedValue("PARAMETER", name, types);
	}
}
