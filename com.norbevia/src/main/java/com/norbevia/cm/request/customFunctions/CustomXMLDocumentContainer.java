/*
 * Pairs a request document with a map from variable name to the element whose text was ${name}, so
 * callers can overwrite those values in place.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLElement;

import java.util.Map;

public class CustomXMLDocumentContainer
{
	private XMLDoc doc;
	private Map<String, XMLElement> variableMapping;

	public CustomXMLDocumentContainer(XMLDoc xmlRequestDoc, Map<String, XMLElement> varMap)
	{
		this.doc = xmlRequestDoc;
		this.variableMapping = varMap;
	}

	public XMLDoc getXMLDoc()
	{
		return doc;
	}

	public void replaceVariable(String variable, String value)
	{
		XMLElement element = variableMapping.get(variable);
		// An unknown variable name is ignored. Values are written into the shared document, so
		// they persist until they are replaced again.
		if(element != null)
		{
			element.value_ = value;
		}
	}

	public XMLElement getVariableElement(String variable)
	{
		return variableMapping.get(variable);
	}

}
