/*
 * Base class for query steps that read their searchPath and validator settings from named child
 * elements of an XML step specification. Each getter returns the child's value, or null when that
 * child is absent instead of failing, so subclasses must handle a missing setting themselves.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;

public abstract class QueryFunctionStep extends CustomFunctionStep
{
	private static final String VALIDATOR = "validator";

	private static final String SEARCH_PATH = "searchPath";

	public QueryFunctionStep(String name, String id, CustomFunctionPlugin plugin)
	{
		super(name, id, plugin);
	}
	
	String getValidator(XMLElement stepSpecification) throws CMException
	{
		return getValueFromElement(stepSpecification, VALIDATOR);
	}
	
	String getSearchPath(XMLElement stepSpecification) throws CMException
	{
		return getValueFromElement(stepSpecification, SEARCH_PATH);
	}

	protected String getValueFromElement(XMLElement stepSpecification, String parameter) throws CMException
	{	
		XMLElement val = stepSpecification.getOptionalChildWithName(parameter);
		if (val == null)
		{
			return null;
		}
	
		return val.value_;
	}
}
