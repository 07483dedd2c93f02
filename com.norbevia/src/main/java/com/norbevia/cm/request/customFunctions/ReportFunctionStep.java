/*
 * Runs a report query and exposes what its response reveals. runFunctionStep borrows a template
 * from a pool shared by all instances and fills in the report search path and validator. The pool
 * is set by the static initialize, which must be called first. The static request's response is
 * buffered inside a synthetic root element. The buffer is then read again as UTF-8 through a
 * ReportQueryDelegate and copied to the caller's stream. During the copy the delegate captures the
 * search paths of the metadata model package and of the metadata model. The package path is kept
 * for PackageFunctionStep to read, and the model path is added as a response hint.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.pogo.stax.stream.XMLStreamFactory;
import com.norbevia.pogo.stax.utils.StaxUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXException;

class ReportFunctionStep extends QueryFunctionStep {
	/**
	 * The wrapper gives the buffered response a single root element and declares the SOAP
	 * envelope, SOAP encoding, XML Schema and schema-instance prefixes, so that these prefixes
	 * resolve when the buffer is parsed.
	 */
	private static final String ROOT_START = "<root xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
	private static final byte[] ROOT_START_BA = CMStringUtils.getUTF8BytesFromString(ROOT_START);
	private static final String ROOT_END = "</root>";
	private static final byte[] ROOT_END_BA =  CMStringUtils.getUTF8BytesFromString(ROOT_END);
	private static final String REPORT_VALIDATOR = "REPORT_VALIDATOR";
	private static final String REPORT_SEARCHPATH1 = "REPORT_SEARCHPATH1";
	private static final String REPORT_SEARCHPATH2 = "REPORT_SEARCHPATH2";
	private static final String REPORT_SEARCHPATH3 = "REPORT_SEARCHPATH3";
	private static final String REPORT_SEARCHPATH4 = "REPORT_SEARCHPATH4";
	private static final String REPORT_SEARCHPATH5 = "REPORT_SEARCHPATH5";
	private static final String METADATA_MODEL = "metadataModel";
	

	/**
	 * Shared by all instances and set only by initialize; runFunctionStep throws a
	 * RuntimeException while it is null.
	 */
	private static XMLDocPool xmlDocPool;
	private String searchPath;
	private String validator;
	/**
	 * Null until runFunctionStep has parsed a response that contains a metadataModelPackage search
	 * path value; PackageFunctionStep reads it through getMetadataModelPackageSearchPath.
	 */
	private String packageSearchPath;
	

	public ReportFunctionStep(String name, String id,
			CustomFunctionPlugin plugin, XMLElement stepSpecification) throws CMException {
		super(name, id, plugin);
		searchPath = getSearchPath(stepSpecification);
		validator = getValidator(stepSpecification);
	}

	public String getMetadataModelPackageSearchPath()
	{
		return packageSearchPath;
	}

	public void runFunctionStep(OutputStream os) throws SAXException, CMException 
	{
		if (xmlDocPool == null)
			throw new RuntimeException("XML Doc Pool has not been initialized");
		
		CustomXMLDocumentContainer doc = xmlDocPool
				.getDocFromPool();
		replaceVariablesInXMLDoc(searchPath, validator, doc);		
		//add custom root here
		runRequest(os, doc);
		xmlDocPool.returnDocToPool(doc);
	}
	
	private void runRequest(OutputStream os, CustomXMLDocumentContainer doc) throws SAXException, CMException
	{
		
		// The response is buffered in memory rather than streamed, because it must be wrapped and
		// then parsed again before anything reaches the caller.
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		try {
			response.write(ROOT_START_BA);
			runStaticRequest(doc.getXMLDoc(), response);
			response.write(ROOT_END_BA);
		} catch (IOException e) {
			// Writing to the byte buffer declares IOException, so it is rethrown unchecked.
			throw new CMRuntimeException(e);
		}	
		extractValuesFromResponse(os, response);
	}

	/**
	 * Copies the wrapped response to the output stream while picking up the
	 * package and model search paths it contains.
	 * @param os
	 * @param response
	 */
	private void extractValuesFromResponse(OutputStream os,
			ByteArrayOutputStream response) {
		XMLStreamReader staxXmlReader = getStreamReader(response);
		OutputStreamWriter writer;
		try {
			writer = new OutputStreamWriter(os, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CMRuntimeException(e);
		}
		ReportQueryDelegate delegate = new ReportQueryDelegate(staxXmlReader) ;	
		parseAndWriteResponse(writer, delegate);
		// This is read only after the copy has finished, because the delegate fills in its values
		// only as the copy pulls events through it.
		packageSearchPath = delegate.getSearchPath();
		String modelSearchPath = delegate.getModelSearchPath();
		// When the response holds no metadataModel search path, no hint is added.
		if (modelSearchPath != null)
		{
			addResponseHint(METADATA_MODEL, modelSearchPath);
		}
	}

	/**
	 * @param writer
	 * @param delegate
	 */
	private void parseAndWriteResponse(OutputStreamWriter writer,
			ReportQueryDelegate delegate) {
		try
		{
			XMLStreamWriter xmlStreamWriterToClient = XMLStreamFactory.createXMLStreamWriter(writer);
			StaxUtils.copyCurrentElement(delegate, xmlStreamWriterToClient);
		} catch (XMLStreamException e)	{
			throw new CMRuntimeException(e);
		}
	}

	/**
	 * @param response
	 */
	private XMLStreamReader getStreamReader(ByteArrayOutputStream response) {
		XMLStreamReader staxXmlReader;
		try {
			staxXmlReader = XMLStreamFactory.createXMLStreamReader(getReader(response));
		} catch (XMLStreamException e) {
			throw new CMRuntimeException(e);
		}
		return staxXmlReader;
	}

	private Reader getReader(ByteArrayOutputStream baos) {
		// The buffered bytes are decoded as UTF-8, the same encoding the output writer uses.
		ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());
		try {
			return new InputStreamReader(is, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CMRuntimeException(e);
		}
	}

	private void replaceVariablesInXMLDoc(String searchPath, String validator, CustomXMLDocumentContainer doc)
	{
		replaceHeaderInDoc(doc);
		doc.replaceVariable(REPORT_SEARCHPATH1, searchPath);
		doc.replaceVariable(REPORT_SEARCHPATH2, searchPath + "/reportCache[@name='promptCache']");
		// For a searchPath "/r" this becomes "expandReferences(/r,
		// @base)/reportCache[@name='promptCache']"; REPORT_SEARCHPATH5 follows the same pattern
		// with reportMetadata and parameterCache.
		doc.replaceVariable(REPORT_SEARCHPATH3, "expandReferences(" + searchPath + ", @base)/reportCache[@name='promptCache']");
		doc.replaceVariable(REPORT_SEARCHPATH4, searchPath + "/reportMetadata[@name='parameterCache']");
		doc.replaceVariable(REPORT_SEARCHPATH5, "expandReferences(" + searchPath + ", @base)/reportMetadata[@name='parameterCache']");
		doc.replaceVariable(REPORT_VALIDATOR, validator);
	}
	public static void initialize(InputStream request) throws CMException, SAXException, IOException {
			xmlDocPool = new XMLDocPool(request);
		}
}
