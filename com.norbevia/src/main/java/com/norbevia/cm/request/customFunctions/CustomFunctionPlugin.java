/*
 * Base class for plugins that turn a list of step specifications into step objects and stream
 * their combined output as XML. A subclass creates each step in getCustomFunctionStep, and it can
 * call loadRequests from initialize. loadRequests reads requests.xml from a folder named after the
 * concrete class and passes each named template to initializeStep. buildFunctionSteps creates the
 * steps and indexes those that have ids. runSteps writes a responses element in which each step's
 * output sits inside a response element carrying its attributes and optional hints.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.resource.CMResourceLoader;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class CustomFunctionPlugin
{
	/**
	 * Fixed markup pieces, pre-encoded as UTF-8 bytes so they can be written to the stream
	 * directly.
	 */
	private static final byte[] RESPONSES_START = CMStringUtils.getUTF8BytesFromString("<responses>");
	private static final byte[] RESPONSES_END = CMStringUtils.getUTF8BytesFromString("</responses>");
	private static final byte[] RESPONSE_END = CMStringUtils.getUTF8BytesFromString("</response>");
	private static final byte[] HINTS_START = CMStringUtils.getUTF8BytesFromString("<hints>");
	private static final byte[] HINTS_END = CMStringUtils.getUTF8BytesFromString("</hints>");
	private static final byte[] HINT_END = CMStringUtils.getUTF8BytesFromString("</hint>");
	private static final byte[] HINT_START = CMStringUtils.getUTF8BytesFromString("<hint>");
	private static final String CUSTOM_FUNCTION_RESOURCE = "/WEB-INF/cm/customFunctions/";

	public static final String ID = "id";
	public static final String NAME = "name";
	
	private CMResourceLoader loader_;
	/**
	 * Created lazily by addToStepMap, so it stays null until some step with a non-null id has been
	 * built.
	 */
	private Map<String, ICustomFunctionStep> stepMap;
	/**
	 * Stays null when the execution context has no header or when the loader constructor is used,
	 * and steps then leave their HEADER slot untouched.
	 */
	private XMLElement incomingHeader;

	public abstract void run(List<XMLElement> functionSteps, OutputStream response) throws CMException, SAXException;

	protected abstract void initializeStep(String requestName, Element requestContent);

	protected abstract ICustomFunctionStep getCustomFunctionStep(String name, String id, XMLElement stepSpecification) throws CMException;

	protected abstract void initialize();

	/**
	 * initialize is called last so that the loader and header are already set when the subclass's
	 * initialize runs. By Java construction order, however, the subclass's own field initializers
	 * have not run yet at that point.
	 */
	public CustomFunctionPlugin()
	{
		loader_ = CMResourceUtils.getResourceLoader();
		XMLElement originalHeader = CMExecutionContext.get().getBiBusHeaderElement();
		if(originalHeader != null)
		{
			incomingHeader = XMLElement.copyFrom(originalHeader);
		}
		initialize();
	}


	/**
	 * This constructor does not read the execution context, so getIncomingHeader returns null for
	 * plugins built this way.
	 */
	public CustomFunctionPlugin(CMResourceLoader loader)
	{
		setResourceLoader(loader);
		initialize();
	}

	InputStream getResourceStream(CustomFunctionPlugin plugin, String fileName)
	{
		String pathToFile = getResourcePath(plugin, fileName);
		return getResourceInputStream(pathToFile);
	}

	private InputStream getResourceInputStream(String pathToFile)
	{
		return loader_.getResourceInputStream(pathToFile);
	}

	/**
	 * The path follows the runtime subclass's simple name: for a plugin class SamplePlugin and
	 * file requests.xml it gives /WEB-INF/cm/customFunctions/SamplePlugin/requests.xml.
	 */
	private String getResourcePath(CustomFunctionPlugin plugin, String fileName)
	{
		String className = plugin.getClass().getSimpleName();
		return CUSTOM_FUNCTION_RESOURCE + className + "/" + fileName;
	}

	void addToStepMap(ICustomFunctionStep step)
	{
		String id = step.getID();
		// Steps without an id cannot be looked up, so they are left out of the index.
		if(id == null)
		{
			return;
		}
		if(stepMap == null)
		{
			stepMap = new HashMap<String, ICustomFunctionStep>();
		}
		// A second step with the same id replaces the first in the index.
		stepMap.put(id, step);

	}

	void setResourceLoader(CMResourceLoader loader)
	{
		loader_ = loader;
	}

	public ICustomFunctionStep getFunctionStep(String id)
	{
		if(stepMap == null || id == null)
		{
			return null;
		}
		return stepMap.get(id);
	}

	/**
	 * Serializes the dom4j element back to XML text, then exposes it as an in-memory stream of
	 * UTF-8 bytes.
	 */
	InputStream getInputStreamFromRequest(Element requestContent)
	{
		byte[] requestBytes = CMStringUtils.getUTF8BytesFromString(requestContent.asXML());
		return new ByteArrayInputStream(requestBytes);
	}


	private void write(byte[] output, OutputStream os) throws IOException
	{
		os.write(output, 0, output.length);
	}

	/**
	 * The stream gets one responses element, and inside it one response element per step in list
	 * order.
	 */
	void runSteps(List<ICustomFunctionStep> steps, OutputStream response) throws CMException, IOException, SAXException
	{
		write(RESPONSES_START, response);

		for(ICustomFunctionStep step : steps)
		{
			runStep(response, step);
		}

		/* Write to the response stream. */
		write(RESPONSES_END, response);
	}

	private void runStep(OutputStream os, ICustomFunctionStep step) throws IOException, CMException, SAXException
	{
		// preQuery runs before the opening response tag, so a failure there writes nothing for
		// this step. Hints are read only after runFunctionStep, so hints added while the step runs
		// are still written.
		step.preQuery();
		writeResponseStart(os, step);
		step.runFunctionStep(os);
		writeResponseHints(step, os);
		writeResponseEnd(os);
	}

	private void writeResponseHints(ICustomFunctionStep step, OutputStream os) throws IOException
	{
		Map<String, String> hints = step.getResponseHints();
		// Both null and empty maps produce no hints element at all.
		if(hints != null && hints.size() > 0)
		{
			writeHintsStart(os);
			writeHints(os, hints);
			writeHintsEnd(os);
		}
	}

	private void writeHintsEnd(OutputStream os) throws IOException
	{
		write(HINTS_END, os);
	}

	private void writeHintsStart(OutputStream os) throws IOException
	{
		write(HINTS_START, os);
	}

	/**
	 * A step with id a1, name ds and optional attribute searchPath=/x gives the opening tag
	 * <response id="a1" name="ds" searchPath="/x" >, with a trailing space before the bracket. The
	 * id attribute is omitted when the id is null.
	 */
	private void writeResponseStart(OutputStream os, ICustomFunctionStep step) throws IOException
	{
		StringBuilder response = new StringBuilder();
		response.append("<response ");
		if(step.getID() != null)
		{
			addAttribute(response, ID, step.getID());
		}
		addAttribute(response, NAME, step.getName());
		addOptionalAttributes(response, step);
		response.append(">");
		byte[] responseBytes = CMStringUtils.getUTF8BytesFromString(response.toString());
		os.write(responseBytes, 0, responseBytes.length);
	}

	private void writeHint(String hint, String hintValue, OutputStream os) throws IOException
	{
		// For hint rows with value 5 this writes <rows>5</rows>, and the caller wraps it in
		// <hint>…</hint>. Only the value is XML-encoded; the hint name is used as the tag name
		// unchanged.
		String output = "<" + hint + ">" + XMLUtils.encode(hintValue) + "</" + hint + ">";
		byte[] hintBytes = CMStringUtils.getUTF8BytesFromString(output);
		write(hintBytes, os);
	}

	private void writeHintEnd(OutputStream os) throws IOException
	{
		write(HINT_END, os);
	}

	private void writeHintStart(OutputStream os) throws IOException
	{
		write(HINT_START, os);
	}

	private void writeResponseEnd(OutputStream os) throws IOException
	{
		os.write(RESPONSE_END, 0, RESPONSE_END.length);
	}

	private void addOptionalAttributes(StringBuilder response, ICustomFunctionStep step)
	{
		Map<String, String> addOptionalAttributes = step.getOptionalAttributes();
		if(addOptionalAttributes != null)
		{
			// Attributes appear in the map's iteration order.
			Iterator<String> iter = addOptionalAttributes.keySet().iterator();
			while(iter.hasNext())
			{
				String name = iter.next();
				addAttribute(response, name, addOptionalAttributes.get(name));
			}
		}
	}

	private void addAttribute(StringBuilder response, String name, String value)
	{
		// The value is XML-encoded, but the attribute name is written as given.
		response.append(name + "=\"" + XMLUtils.encode(value) + "\" ");
	}

	private void writeHints(OutputStream os, Map<String, String> hints) throws IOException 
	{
		Collection<String> keys = hints.keySet();
		for(String hint : keys)
		{
			writeHint(os, hints, hint);
		}
	}

	private void writeHint(OutputStream os, Map<String, String> hints, String hint) throws IOException
	{
		writeHintStart(os);
		String hintValue = hints.get(hint);
		writeHint(hint, hintValue, os);
		writeHintEnd(os);
	}

	protected void loadRequests()
	{
		// requests.xml is resolved under this plugin's own folder, as built by getResourcePath.
		InputStream resourceStream = getResourceStream(this, "requests.xml");
		Document resourceDocument = null;
		SAXReader reader = new SAXReader();
		try
		{
			resourceDocument = reader.read(new InputSource(resourceStream));
		}
		catch(DocumentException e)
		{
			// A parse failure is rethrown as an unchecked CMRuntimeException.
			throw new CMRuntimeException(e);
		}
		parseRequests(resourceDocument);
	}

	/**
	 * Each child of the root counts as one request. Its name attribute becomes the request name,
	 * and its first child element is the template. A request element without any child element
	 * makes get(0) throw IndexOutOfBoundsException.
	 */
	private void parseRequests(Document document)
	{
		Element requests = document.getRootElement();
		Iterator<Element> iter = requests.elementIterator();
		while(iter.hasNext())
		{
			Element request = iter.next();
			String requestName = request.attributeValue("name");
			Element requestContent = request.elements().get(0);
			initializeStep(requestName, requestContent);
		}
	}

	protected List<ICustomFunctionStep> buildFunctionSteps(List<XMLElement> functionSteps) throws CMException
	{
		ArrayList<ICustomFunctionStep> steps = new ArrayList<ICustomFunctionStep>();
		for(XMLElement stepSpecification : functionSteps)
		{
			String name = stepSpecification.getAttribute(NAME);
			String id = stepSpecification.getAttribute(ID);
			// The name attribute is required, while the id attribute may be missing.
			if(name == null)
			{
				throw new CMException("cmExpectedElementAttrMissing", new CMException.Parm("Name",
						stepSpecification.name_), new CMException.Parm("Attribute", NAME), new CMException.Parm("Value", ""));
			}
			ICustomFunctionStep step = getCustomFunctionStep(name, id, stepSpecification);
			// A null step from the factory is skipped silently, so that specification gets neither
			// a response element nor an index entry.
			if(step != null)
			{
				steps.add(step);
				addToStepMap(step);
			}
		}
		return steps;
	}

	/**
	 * Returns the live map, or null if no step with an id has been built.
	 */
	Map<String, ICustomFunctionStep> getStepMap_test()
	{
		return stepMap;
	}

	protected XMLElement getIncomingHeader()
	{
		return incomingHeader;
	}

}
