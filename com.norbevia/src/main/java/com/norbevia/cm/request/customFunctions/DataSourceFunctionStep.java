/*
 * Data-source query step that reads a search path and a validator from its specification and
 * echoes the search path as a searchPath attribute on its response element. When it runs, it fills
 * a pooled template's header, DATASOURCE_SEARCHPATH and DATASOURCE_VALIDATOR slots, then executes
 * the template as a static request. The pool is static and shared by all instances, so initialize
 * must be called with the template before any run.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.SAXException;

public class DataSourceFunctionStep extends QueryFunctionStep
{
	private static XMLDocPool xmlDocPool;
	private String searchPath;
	private String validator;

	public DataSourceFunctionStep(String _name, String _id, CustomFunctionPlugin _plugin, XMLElement stepSpecification) throws CMException
	{
		super(_name, _id, _plugin);
		searchPath = getSearchPath(stepSpecification);
		// The attribute is recorded here so that the plugin's writeResponseStart can output it
		// later.
		addOptionalResponseAttribute("searchPath", searchPath);
		validator = getValidator(stepSpecification);
	}

	@Override
	public void runFunctionStep(OutputStream os) throws SAXException, CMException
	{
		if(xmlDocPool == null)
		{
			throw new RuntimeException("The doc pool has not been initialized");
		}
		// The pooled document is reused, so each slot must be rewritten on every run.
		CustomXMLDocumentContainer doc = xmlDocPool.getDocFromPool();
		replaceVariablesInXMLDoc(searchPath, validator, doc);
		runStaticRequest(doc.getXMLDoc(), os);
		xmlDocPool.returnDocToPool(doc);
	}

	private void replaceVariablesInXMLDoc(String searchPath, String validator, CustomXMLDocumentContainer doc)
	{
		replaceHeaderInDoc(doc);
		doc.replaceVariable("DATASOURCE_SEARCHPATH", searchPath);
		doc.replaceVariable("DATASOURCE_VALIDATOR", validator);
	}

	public static void initialize(InputStream request) throws CMException, SAXException, IOException
	{
		xmlDocPool = new XMLDocPool(request);
	}

	
}
