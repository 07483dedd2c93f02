package com.norbevia.cm.request;

import com.norbevia.cm.dbstore.CMDbStoreMultipleCMsUtil;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

/**
 * Returns the name of the content store that is currently running.
 */
public class getActiveContentManager extends RequestHandler
{
	public getActiveContentManager(CMStore store) {
		super(store);
	}
	
	// Used to mark the end of prepareRequest execution for this request.
	// There are a number of situation where getParams is called more than once per request.
	// However this is what prepareRequest needs to know.
	boolean executedGetParams = false;
	
	// prepare for a request coming in to the CM dispatcher
	public void prepareRequest(IConfiguration c, Request rq) throws CMException
	{
		
		if (!parseForFirstDataElement()) {
			return;
		}
		// get parms to cache up here and mark as such
		getParams(didGetParmUsingXMLEl_);
		
		CMExecutionContext currentContext = CMExecutionContext.get();
		
		// The IPF category is set here rather than in handle since it
		// must be set early enough for responses to failed requests.
		currentContext.setIPFCategory("Audit.Admin.CM");

	}
	
	// Check to see if this version of the abstract getParams was called as 
	// part of the prepareRequest. If so just clear the flag and return.
	public void getParams(XMLElement requestElement) throws CMException
	{
		// Skips only a repeat call on the same element after the first call has run.
		if(didGetParmUsingXMLEl_ == requestElement && executedGetParams)
		{
			didGetParmUsingXMLEl_ = null;
			return;	
		}
		executedGetParams = true;
	}


	public boolean handle(IConfiguration c, Request rq) throws CMException
	{
		boolean rc = false;

		XMLElement xmlEl = getRootElement();

		// write the complete response msg
		out.print("\t<");
		out.print(getCMPrefixString());
		out.print(":");
		out.print("getActiveContentManagerResponse");
		out.print(" xmlns:");
		out.print("cm");
		out.print("=\"");
		out.print(getBiBusNamespace());
		if(getCMS_V1Namespace() != null)
		{
			out.print("\"");
			out.print(" xmlns:");
			out.print("cm1");
			out.print("=\"");
			out.print(getCMS_V1Namespace());
		}
		out.print("\">\r\n");

		rc = doAction(xmlEl, "\t\t");
		
		out.print("\t</");
		out.print(getCMPrefixString());
		out.print(":");
		out.print("getActiveContentManagerResponse");
		out.print(">");

		return rc;
	}

	public boolean doAction(XMLElement requestElement, String tabPrefix) throws CMException
	{
		getParams(requestElement);

		String activeCMURI = null;
		//output is the name of the running content store
		activeCMURI = CMDbStoreMultipleCMsUtil.getInstance().getRunningContentStoreName();
		// A null store name is reported as an error instead of an empty result.
		if( activeCMURI == null ){
			throw new CMException("cmErrGetActiveCM");
		}
		
		emit(tabPrefix);
		emitElement("result", "xsd", "string", activeCMURI);

		return true;
	}
	public void validate(IConfiguration c, Request r) throws CMException {
	}
}
