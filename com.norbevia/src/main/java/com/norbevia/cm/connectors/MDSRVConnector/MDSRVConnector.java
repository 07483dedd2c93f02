/*
 * Sends cleanLOBRepository requests to the metadata service to delete data sets for the given
 * account IDs, with optional connections and credentials. One lazily created instance shares a
 * static connection handler. deleteDataSets builds a SOAP body, wraps it in an MDSRVPostMethod and
 * hands it to that handler with a DOM response processor. isComplete and clear read and reset the
 * handler's per-thread request count. terminate shuts the handler down and drops both statics,
 * after which getMDSRVConnector builds a fresh instance and handler. Every read or write of the
 * static handler happens under the class lock.
 */
package com.norbevia.cm.connectors.MDSRVConnector;

import com.norbevia.cm.connectors.AsyncDOMResponseProcessor;
import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.server.CMException;

import java.util.List;

/**
 * MDSRV Connector - handles request/responses to the Metadata service
 * 
 */

public class MDSRVConnector {
	/**
	 * Null before the first instance and after terminate, so each user checks it under the class
	 * lock before calling it.
	 */
	private static MDSRVBusConnectionHandler connectionHandler  = null;
	/**
	 * Set only when the instance is first created and cleared by terminate, so a second terminate
	 * in a row does nothing.
	 */
	private static boolean isActive = false;
	
	/**
	 * These markers are escaped entities because the cleanLOBRepository document travels as text
	 * inside the specification's value element, not as nested SOAP elements.
	 */
	private static final String accountsStart = "&lt;accounts&gt;";
	private static final String accountsEnd = "&lt;/accounts&gt;";

	private static final String accountStart = "&lt;account&gt;";
	private static final String accountEnd = "&lt;/account&gt;";
	
	private static final String connectionsStart = "&lt;connections&gt;";
	private static final String connectionsEnd = "&lt;/connections&gt;";

	private static final String connectionStart = "&lt;connection&gt;";
	private static final String connectionEnd = "&lt;/connection&gt;";
	
	private static final String credentialsStart = "&lt;credentials&gt;";
	private static final String credentialsEnd = "&lt;/credentials&gt;";

	private static final String credentialStart = "&lt;credential&gt;";
	private static final String credentialEnd = "&lt;/credential&gt;";


	private static MDSRVConnector theConnector = null;

	private  MDSRVConnector() throws CMException {
		// Keeps a handler installed earlier, for example through setHandlerForTesting, instead of
		// replacing it.
		if (null == connectionHandler) {
			connectionHandler = new MDSRVBusConnectionHandler();
		}
	}

	public static synchronized MDSRVConnector getMDSRVConnector() throws CMException {
		if (null == theConnector) {
			theConnector = new MDSRVConnector();
			isActive = true;
		}
		return theConnector;
	}
	
	protected static synchronized void setHandlerForTesting(MDSRVBusConnectionHandler mdsrvBusConnectionHandler){
		connectionHandler = mdsrvBusConnectionHandler;
	}

	/**
	 * Opens runSpecification and declares the envelope, encoding, schema, bus and metadata-service
	 * prefixes that the later elements use; endAdd must close it last.
	 */
	private StringBuffer startAdd(StringBuffer xmlB) {
		xmlB.append("<mdsrv1:");
		xmlB.append("runSpecification");
		xmlB.append(" xmlns:SOAP-ENV=\"");
		xmlB.append("http://schemas.xmlsoap.org/soap/envelope/");
		xmlB.append("\" xmlns:xsi=\"");
		xmlB.append("http://www.w3.org/2001/XMLSchema-instance");		
		xmlB.append("\" xmlns:SOAP-ENC=\"");
		xmlB.append("http://schemas.xmlsoap.org/soap/encoding/");
		xmlB.append("\" xmlns:xsd=\"");
		xmlB.append("http://www.w3.org/2001/XMLSchema");
		xmlB.append("\" xmlns:bus=\"");
		xmlB.append("http://developer.norbevia.com/schemas/bibus/3/");
		xmlB.append("\" xmlns:cm=\"");
		xmlB.append("http://developer.norbevia.com/schemas/bibus/3/");
		xmlB.append("\" xmlns:mdsrv1=\"");
		xmlB.append("http://developer.norbevia.com/schemas/metadataService/1");
		xmlB.append("\">");

		return xmlB;
	}

	private StringBuffer endAdd(StringBuffer xmlB) {
		xmlB.append("</mdsrv1:");
		xmlB.append("runSpecification");
		xmlB.append(">");

		return xmlB;
	}

	private StringBuffer addOptions(StringBuffer xmlB) {		
		xmlB.append("<options xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[2]\">");
	    	xmlB.append("<item xsi:type=\"bus:asynchOptionInt\">");	    	
	    		xmlB.append("<name xsi:type=\"bus:asynchOptionEnum\">");
	    	    xmlB.append("primaryWaitThreshold");	    	
	    		xmlB.append("</name>");
	    		xmlB.append("<value xsi:type=\"xsd:int\">");
	    		xmlB.append("0");	    	
	    		xmlB.append("</value>");
	    	xmlB.append("</item>");
	    xmlB.append("</options>");
		
		return xmlB;
	}

	private StringBuffer parameters(StringBuffer xmlB) {
		xmlB.append("<parameters xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parameterValue[0]\"/>");							
		
		return xmlB;
	}

	/**
	 * camIDs must be non-null, and its accounts block is always written, empty tags included.
	 * Connections and credentials are left out entirely when null or empty. Example: camIDs [a],
	 * dsConnections empty and dsSignons null give an input holding only accounts with one account
	 * a.
	 */
	private void deteleLOBDataSetCommand(StringBuffer xmlB, List<String> camIDs, List<String> dsConnections, List<String> dsSignons ) {
		xmlB.append("<specification xsi:type=\"bus:metadataServiceSpecification\">");
    		xmlB.append("<value xsi:type=\"bus:specification\">");
    				xmlB.append("&lt;cleanLOBRepository&gt;");
        				xmlB.append("&lt;input&gt;");
        				
        					//cam ids
        					xmlB.append(accountsStart);
        						for(String id:camIDs){
        							xmlB.append(accountStart);
        							xmlB.append(id);
        							xmlB.append(accountEnd);
        						}
        					xmlB.append(accountsEnd);
        					
        					//ds connections
        					if(null != dsConnections && !dsConnections.isEmpty()){
        					xmlB.append(connectionsStart);
        						for(String conn:dsConnections){
        							xmlB.append(connectionStart);
        							xmlB.append(conn);
        							xmlB.append(connectionEnd);
        						}        					
        					xmlB.append(connectionsEnd);
        					}
        					
        					if(null != dsSignons && !dsSignons.isEmpty()){
        					xmlB.append(credentialsStart);
        						for(String cred:dsSignons){
        							xmlB.append(credentialStart);
        							xmlB.append(cred);
        							xmlB.append(credentialEnd);
        						}        					
        					xmlB.append(credentialsEnd);
        					}					
                        xmlB.append("&lt;/input&gt;");
                    xmlB.append("&lt;/cleanLOBRepository&gt;");	    	
            xmlB.append("</value>");
        xmlB.append("</specification>");
	}

	public void deleteDataSets(List<String> camid){
		// The two null lists make the body carry accounts only.
		deleteDataSets(camid, null, null);
	}	

	public void deleteDataSets(List<String> camID, List<String> connID, List<String> signOns){		
		BusMethod bpm = new MDSRVPostMethod();
		String getDeploymentBody = createSOAPBody(camID, connID, signOns);

		bpm.setBody(getDeploymentBody);
		// Locks on the class, the same lock terminate holds, so this still works after terminate has
		// cleared theConnector.
		synchronized (MDSRVConnector.class) {			
			// After terminate the handler is null, so the request is dropped without error.
			if (null != connectionHandler) {
				connectionHandler.execute(bpm, new AsyncDOMResponseProcessor());								
			}
		}

	}
	
	/**
	 * The order is fixed: specification, then parameters, then options, all between the
	 * runSpecification open and close tags. The result becomes the post method's body.
	 */
	protected String createSOAPBody(List<String> camID, List<String> connID, List<String> signOns){
		StringBuffer xmlB = new StringBuffer();	
		startAdd(xmlB);
		deteleLOBDataSetCommand(xmlB, camID, connID, signOns);
		parameters(xmlB);
		addOptions(xmlB);
		endAdd(xmlB);
		return xmlB.toString();
	}

	public boolean isComplete() {
		synchronized (MDSRVConnector.class) {			
			if (null != connectionHandler) {				
				// Complete means the calling thread has no outstanding requests. With no handler,
				// before creation or after terminate, it reports true.
				return (false == connectionHandler.isProcessing());
			}
		}

		return true;
	}

	public void clear() {
		synchronized (MDSRVConnector.class) {			
			if (null != connectionHandler) {
				// This resets only the calling thread's count.
				connectionHandler.clear();
			}			
		}
	}

	public static synchronized void terminate()
	{
		// The method holds the class lock through static synchronized and also locks the instance.
		// Nulling the handler turns later deleteDataSets, isComplete and clear calls into no-ops.
		// Nulling theConnector makes the next getMDSRVConnector build a new handler.
		if (true == isActive) {
			isActive = false;
			if (null != MDSRVConnector.theConnector) {
				synchronized (MDSRVConnector.theConnector) {
					connectionHandler.terminate();
					connectionHandler = null;
				}
				theConnector = null;
			}
		}
	}

}
