/*
 * Contract the plugin drives for each step: it calls preQuery, then runFunctionStep to write into
 * the response stream. The name, id, optional attributes and hints are read to build the
 * surrounding response element.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;

import java.io.OutputStream;
import java.util.Map;

import org.xml.sax.SAXException;

public interface ICustomFunctionStep
{

	void runFunctionStep(OutputStream os) throws SAXException, CMException;

	String getName();

	String getID();

	CustomFunctionPlugin getPlugin();

	Map<String, String> getOptionalAttributes();

	void preQuery() throws CMException;
	
	public Map<String, String> getResponseHints();
}
