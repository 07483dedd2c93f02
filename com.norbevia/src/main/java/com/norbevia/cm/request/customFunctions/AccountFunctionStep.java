/*
 * Account step whose request template pool is a static field of this class, so it is shared by all
 * instances. The static initialize must build that pool before any instance runs.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public class AccountFunctionStep extends AbstractAccountFunctionStep
{

	private static XMLDocPool xmlDocPool;

	public AccountFunctionStep(String _name, String _id, CustomFunctionPlugin _plugin, XMLElement stepSpecification) throws CMException
	{
		super(_name, _id, _plugin, stepSpecification);
	}

	public static void initialize(InputStream request) throws CMException, SAXException, IOException
	{
		// Builds a new pool from the template stream and replaces any earlier pool for every
		// instance.
		xmlDocPool = new XMLDocPool(request);
	}

	@Override
	protected XMLDocPool getDocPool()
	{
		return xmlDocPool;
	}

}
