/*
 * Runs a package query for one search path. The constructor reads the step's searchPath and
 * validator from its XML specification, and falls back to a hint table when no validator is given.
 * preQuery may replace the search path with the package path captured by the ReportFunctionStep
 * named in the specification's searchPath source attribute. runFunctionStep borrows a template
 * document from a pool shared by every instance, puts the search path and validator into it, and
 * sends it as a static request whose response goes to the given stream. The static initialize must
 * be called before any step runs.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.XMLElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.xml.sax.SAXException;

public class PackageFunctionStep extends QueryFunctionStep
{
	private static final String SEARCH_PATH = "searchPath";
	private static final String SOURCE = "source";
	private static final String PACKAGE_SEARCHPATH1 = "PACKAGE_SEARCHPATH1";
	private static final String PACKAGE_SEARCHPATH2 = "PACKAGE_SEARCHPATH2";
	private static final String PACKAGE_SEARCHPATH3 = "PACKAGE_SEARCHPATH3";
	private static final String PACKAGE_SEARCHPATH4 = "PACKAGE_SEARCHPATH4";
	private static final String PACKAGE_VALIDATOR = "PACKAGE_VALIDATOR";
	/**
	 * Placeholder meaning no validator was configured; lookUpValidator consults the hints only
	 * while the validator still equals it.
	 */
	private static final String NO_VALIDATOR = "?";
	private static final String HINTS = "hints";

	private String searchPath;
	private String validator;
	private XMLElement spec;
	/**
	 * Shared by all instances and set only by initialize; runFunctionStep throws a
	 * RuntimeException while it is null.
	 */
	private static XMLDocPool xmlDocPool;


	public PackageFunctionStep(String name, String id, CustomFunctionPlugin plugin, XMLElement stepSpecification) 
		throws CMException
	{		
		super(name, id, plugin);
		searchPath = getSearchPath(stepSpecification);
		spec = stepSpecification;
		validator = getValidator(stepSpecification);
		if (validator == null)
		{
			validator = NO_VALIDATOR;
		}
		// With no search path there is no key to look a hint up by, so the lookup waits until
		// preQuery may supply one.
		if (searchPath != null)
		{
			lookUpValidator(stepSpecification, searchPath);
		}
	}

	/**
	 * Get the specified query from the query template (simply by replacing the search path
	 * specifier with the searchPath for a specified package) and then run the query
	 * @param os
	 * @throws CMException 
	 * @throws SAXException 
	 */
	public void runFunctionStep(OutputStream os) throws SAXException, CMException

	{
		if (xmlDocPool == null)
			throw new RuntimeException("The doc pool has not been initialized");

		// Without a search path the step writes nothing to the stream.
		if (hasRequiredInfo())
		{
			CustomXMLDocumentContainer doc = xmlDocPool.getDocFromPool();			
			replaceVariablesInXMLDoc(searchPath, validator, doc);
			runStaticRequest(doc.getXMLDoc(), os);
			xmlDocPool.returnDocToPool(doc);
		}
	}

	/**
	 * Replace the variables in the xml document with actual search paths and validator
	 * @param searchPath
	 * @param validator
	 * @param doc
	 */
	private void replaceVariablesInXMLDoc(String searchPath, String validator, CustomXMLDocumentContainer doc)
	{
		replaceHeaderInDoc(doc);
		// For a search path "/p" the four placeholders become "/p/model", "/p/model/modelView",
		// "/p" and "/p/packageConfiguration".
		doc.replaceVariable(PACKAGE_SEARCHPATH1, searchPath + "/model");
		doc.replaceVariable(PACKAGE_SEARCHPATH2, searchPath + "/model/modelView");
		doc.replaceVariable(PACKAGE_SEARCHPATH3, searchPath);
		doc.replaceVariable(PACKAGE_SEARCHPATH4, searchPath + "/packageConfiguration");
		doc.replaceVariable(PACKAGE_VALIDATOR, validator);
	}

	private void lookUpValidator(XMLElement stepSpecification, String searchPath2)
		throws CMException
	{
		// Once a validator is set, from the specification or an earlier hint, later calls keep it
		// even after the search path changes.
		if (validator.equals(NO_VALIDATOR))
		{
			Map<String,String> hints = getHints(stepSpecification);
			if (hints != null)
			{
				// A hint entry with no validator child maps to null and is ignored here, so "?"
				// stays in place.
				String val = hints.get(searchPath2);
				if (val != null)
				{
					validator = val;
				}
			}
		}
	}

	/**
	 * Get all 'hints' - that is, pairs of searchpaths and validators - from the package step specification
	 * @return A map of search paths to validators. Each search path maps to the
	 * associated validator.
	 * @param stepSpecification
	 * @throws CMException 
	 */
	private Map<String, String> getHints(XMLElement stepSpecification) throws CMException
	{
		HashMap<String,String> hintMap = new HashMap<String,String>();
		XMLElement hints = stepSpecification.getOptionalChildWithName(HINTS);
		if (hints == null)
		{
			// A missing hints element gives null and a childless one gives an empty map; the
			// caller treats both alike and leaves the validator unchanged.
			return null;
		}
		List<XMLElement> listProps = hints.getChildren();
	
		if (listProps != null) 
		{
			ListIterator<XMLElement> iter = listProps.listIterator();
			while (iter.hasNext()) 
			{
				XMLElement xmlEl = iter.next();			
				populateHintMap(hintMap, xmlEl);
			}
		}
					return hintMap;
	}		

	private void populateHintMap(HashMap<String, String> hintMap, XMLElement xmlEl) throws CMException
	{
		String searchPath = getSearchPath(xmlEl);
		String validator = getValidator(xmlEl);
		// A repeated search path among the hints overwrites the earlier entry.
		hintMap.put(searchPath, validator);
	}	

	void getOptionalSearchPath() throws CMException
		{	
			ReportFunctionStep reportFunctionStep = getReportFunctionStep();
			if (reportFunctionStep == null)
				return;

			// The report step sets this path only while it runs, so before then it is null and the
			// search path from the specification is kept.
			String reportQueryOutputSearchPath = reportFunctionStep.getMetadataModelPackageSearchPath();
			if (reportQueryOutputSearchPath != null)
			{
				searchPath = reportQueryOutputSearchPath;
			}
			if (searchPath != null)
			{
				lookUpValidator(spec, searchPath);
			}
		}

	private ReportFunctionStep getReportFunctionStep() 
	{	
		XMLElement sp;
		try {
			sp = spec.getChildWithName(SEARCH_PATH);
			String source = sp.getAttribute(SOURCE);	
			CustomFunctionPlugin plugin = getPlugin();
			if (plugin == null)
				return null;
					
			// The source attribute names another step of the same plugin, which is cast to
			// ReportFunctionStep.
			return (ReportFunctionStep) plugin.getFunctionStep(source);
		} catch (CMException e) {
			throw new CMRuntimeException(e);
		}		
	}
	
		public static void initialize(InputStream request) throws CMException, SAXException, IOException
		{	
			xmlDocPool = new XMLDocPool(request);
		}

		@Override
		public void preQuery() throws CMException 
		{
			getOptionalSearchPath();
			// The searchPath response attribute is added only when a path is known, whether from
			// the specification or from the report step.
			if (hasRequiredInfo())
				addOptionalResponseAttribute(SEARCH_PATH, searchPath);
		}

		boolean hasRequiredInfo() {
			return searchPath != null;
		}	

		
	}
