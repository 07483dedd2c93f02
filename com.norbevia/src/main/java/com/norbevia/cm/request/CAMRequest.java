package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

/**
 * Base Class for CAM Requests
 * 
 * This is a base class for processing CAM requests. The Content Manager CAM
 * requests involve the processing of a CAM action type and optionally processing a credential or role set.
 * 
 * Most of the work needed by the CAMRequest and its derived classes is in the prepareRequest
 * code. The handle code is generic enough so that it only needs the derived class to tell it
 * what the response element name should be.
 * 
 * The CAM action element is built from the derived class's action string and placed
 * into the bibus header, together with any credentials and roles elements.
 */
public abstract class CAMRequest extends RequestHandler

{
	
	protected XMLElement actionElement_;
	protected XMLElement credentialsElement_;
	protected XMLElement rolesElement_;
	
	
	public CAMRequest(CMStore store) {
		
		super(store);
	}
	
	
	
	/**
	 * Prepare the Request for Processing
	 * Parses the request, generates the CAM action element and places the action,
	 * credentials and roles elements into the bibus header.
	 */
	@Override
	public void prepareRequest(IConfiguration conf, Request req) throws CMException {
		
		// parseRequest runs first so a subclass can set state that getActionString relies on;
		// generateActionElement then builds actionElement_ from that string.
		parseRequest();
		generateActionElement();
		
		
		// generateActionElement either sets actionElement_ or throws, so this check only matters
		// if a subclass overrides it to leave the element null.
		if ( actionElement_ != null )
		{
			manager.replaceCAMElementInBiBusHeader(actionElement_);
			manager.processCAMAction(getActionString());
		}
		
		if ( credentialsElement_ != null )
		{
			manager.replaceCAMElementInBiBusHeader(credentialsElement_);
		}
				
		if ( rolesElement_ != null )
		{
			manager.replaceCAMElementInBiBusHeader(rolesElement_);
		}
		
		// Set on every call, whether or not any of the three elements were present.
		manager.setWSDLCAMRequest(true);
		
	}
	
	
	/**
	 * Generate the Response
	 * @throws CMException 
	 */
	@Override
	public boolean handle(IConfiguration conf, Request req) throws CMException {
		

		// Start SOAP Body
		out.print("\t<");
		out.print(getCMPrefixString());
		out.print(":");
		out.print(getResponseString());
		out.print(" xmlns:");
		out.print("cm");
		out.print("=\"");
		out.print(getBiBusNamespace());
		
		// When the second namespace is present, the cm attribute's closing quote is written here
		// and the cm1 attribute is opened; the single closing quote below then ends whichever
		// attribute came last.
		if ( getCMS_V1Namespace() != null ) 
		{
			out.print("\"");
			out.print(" xmlns:");
			out.print("cm1");
			out.print("=\"");
			out.print(getCMS_V1Namespace());
		}	

		// Closes the last namespace attribute and makes the response an empty element, so the body
		// carries no content beyond its name and namespaces.
		out.print("\"/>\r\n");
		
		
		return true;
	}
	

	/**
	 * Parsing of request parameters.
	 * <p>Extract the request parameters and calculates some transient results which this
	 * subclass may be interested in
	 * @exception CMException
	 */
	
	protected void parseRequest() throws CMException
	{
	}
	

	/**
	 * Generate the action string, wrap it in a XMLDoc and keep its root element
	 * in actionElement_.
	 * If an error occurs, we will bubble that up so an error can be generated at a higher level
	 * than if this were just a normal response.
	 *
	 */
	protected void generateActionElement() throws CMException {
		
		try {
			
			StringBuffer sb = new StringBuffer(1000); 
			sb.append("<");
			sb.append("action");
			sb.append(" xmlns:xsi=\"");
			sb.append("http://www.w3.org/2001/XMLSchema-instance");
			sb.append("\" xmlns:xsd=\"");
			sb.append("http://www.w3.org/2001/XMLSchema");
			sb.append("\"");
					
			sb.append(" xsi:type=\"xsd:string\">");
			// The action string is inserted unescaped, so any markup characters in it are parsed
			// as XML and a malformed string fails in readXML.
			sb.append(this.getActionString());
			
			sb.append("</");
			sb.append("action");
			sb.append(">");
	        
	        String actionMessage = sb.toString();
			XMLDocParser parser = new XMLDocParser();
			XMLDoc doc = parser.readXML(actionMessage);
			this.actionElement_ = doc.getRootXMLElement();
		} catch (CMException e) {
			// A CMException is rethrown unchanged so it keeps its own error code instead of being
			// rewrapped as cmErrParse.
			throw e;
		} catch (Exception e) {
			throw new CMException(e, "cmErrParse");
		}
		
	}
	
	/**
	 * 
	 * @return The string to use in formatting the body of the request
	 */
	protected abstract String getResponseString();

	/**
	 * 
	 * @return The bibus action string
	 */
	protected abstract String getActionString();


	
	
}
