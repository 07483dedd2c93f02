/*
 * Base step holding a name, an id and the owning plugin, plus the response attributes and hints
 * that the plugin writes around the step's output. Subclasses call replaceHeaderInDoc to place the
 * plugin's incoming header into a document's HEADER slot. They call runStaticRequest to execute
 * that document through ContentManager with the current passport id and the same header.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLElement;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public abstract class CustomFunctionStep implements ICustomFunctionStep
{
	private static final String HEADER = "HEADER";

	private String name;
	private String id;
	private CustomFunctionPlugin plugin;

	/**
	 * HashMap storage means output order is unspecified, and adding the same name again replaces
	 * the earlier value.
	 */
	private HashMap<String, String> optionalAttributes = new HashMap<String, String>();

	private HashMap<String, String> responseHints = new HashMap<String, String>();

	public CustomFunctionStep(String _name, String _id, CustomFunctionPlugin _plugin)
	{
		this.name = _name;
		this.id = _id;
		plugin = _plugin;
	}

	void runStaticRequest(XMLDoc request, OutputStream os) throws SAXException, CMException
	{
		ContentManager.getInstance().ExecuteStaticRequest(CMExecutionContext.get().getAccManPassportID(), request, plugin.getIncomingHeader(), false, os);
	}

	/**
	 * The template needs a HEADER variable element when a header is present, because
	 * getVariableElement otherwise returns null and the next line throws NullPointerException. Any
	 * existing children are replaced, so the slot then holds only the incoming header.
	 */
	void replaceHeaderInDoc(CustomXMLDocumentContainer doc)
	{
		XMLElement biBusHeaderElement = plugin.getIncomingHeader();
		if(biBusHeaderElement != null)
		{
			XMLElement headerElement = doc.getVariableElement(HEADER);
			headerElement.children_ = new ArrayList<XMLElement>();
			headerElement.children_.add(biBusHeaderElement);
		}
	}

	
	public String getName()
	{
		return name;
	}

	public String getID()
	{
		return id;
	}


	public CustomFunctionPlugin getPlugin()
	{
		return plugin;
	}

	public Map<String, String> getOptionalAttributes()
	{
		return optionalAttributes;
	}

	/**
	 * Package-private; subclasses such as DataSourceFunctionStep use it to add attributes to their
	 * response tag.
	 */
	void addOptionalResponseAttribute(String name, String value)
	{
		optionalAttributes.put(name, value);
	}

	// By default the preQuery doesn't do anything. If a step
	// wants to execute some code beforehand
	// it can override this method.
	public void preQuery() throws CMException
	{

	}

	public void addResponseHint(String hint, String hintValue)
	{
		responseHints.put(hint, hintValue);
	}

	public Map<String, String> getResponseHints()
	{
		return responseHints;
	}
}
