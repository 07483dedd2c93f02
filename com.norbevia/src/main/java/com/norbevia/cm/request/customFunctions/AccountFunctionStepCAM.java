/*
 * Account step variant with its own static template pool. That pool is separate from the one in
 * AccountFunctionStep, because each class declares its own static field, so each needs its own
 * initialize call.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public class AccountFunctionStepCAM extends AbstractAccountFunctionStep
{

	private static XMLDocPool xmlDocPool;

	public AccountFunctionStepCAM(String _name, String _id, CustomFunctionPlugin _plugin, XMLElement stepSpecification) throws CMException
	{
		super(_name, _id, _plugin, stepSpecification);
	}

	public static void initialize(InputStream request) throws CMException, SAXException, IOException
	{
		// Replaces any earlier pool of this class, and every instance then uses the new one.
		xmlDocPool = new XMLDocPool(request);
	}

	@Override
	protected XMLDocPool getDocPool()
	{
		return xmlDocPool;
	}

}
