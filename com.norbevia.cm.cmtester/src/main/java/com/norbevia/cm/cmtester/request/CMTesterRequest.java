/*
 * Carries one SOAP request and, once it is answered, its response. The content is either a body
 * fragment or, when flagged, a complete envelope that is sent as is. getFullEnvelope wraps a
 * fragment through TextRequestRenderer, using the user preferences, the lock wait, and the
 * passport and namespace it is given. Extra HTTP headers, including an optional benchmark header,
 * are kept in a Properties map. parse keeps the response document and serializes the first element
 * inside its SOAP Body.
 */
package com.norbevia.cm.cmtester.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.TextRequestRenderer;

import java.util.Iterator;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Node;

public class CMTesterRequest
	extends CMRequest
{
	public final static String HEADER_NAME_BENCHMARK="X-Norbevia-ContentManager-Benchmark"; 
	
	private boolean contentIsFullEnvelope=false;	//true if the contents has a full soap envelope
	private Properties headers;
	private Properties userPrefs;
	private int lockWait;
	private String content;
	
	private Document soapResponse;
	private String responseBody;
	
	private String historySOAPRequest; //used for history
	
	public CMTesterRequest() 
	{
		super();
		setManagesFullEnvelope(true);
		headers=new Properties();
		userPrefs=null;
		soapResponse=null;
		responseBody="";
	}
	
	/**
	 * Copies only request-side state. The copy starts with no response document, a null response
	 * body and no history text. It also gets its own header map, so later header changes on either
	 * object stay separate.
	 */
	public CMTesterRequest(CMTesterRequest basedOn)
	{
		//DO NOT COPY RESPONSE FIELDS
		super();
		setManagesFullEnvelope(true);
	
		
		// The source's user preferences become the copy's defaults, which stringPropertyNames still
		// lists; a null source gives empty defaults.
		userPrefs=new Properties(basedOn.userPrefs);
		lockWait=basedOn.lockWait;
		content=basedOn.content;
		headers=new Properties();
		headers.putAll(basedOn.headers);
		contentIsFullEnvelope=basedOn.contentIsFullEnvelope;
	}
	
	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.cmtools.core.request.IRequest#isFullEnvelope()
	 */
	public void setIsFullEnvelope(boolean isFull)
	{
		contentIsFullEnvelope = isFull;
	}
	public boolean isFullEnvelope()
	{
		return contentIsFullEnvelope;
	}
	
	public void setContent(String content)
	{
		this.content = content;
	}
	
	public String getContent()
	{
		return content;
	}
	
	public void setUserPrefs(Properties prefs)
	{
		userPrefs = prefs;
	}
	
	public int getLockWait()
	{
		return lockWait;
	}
	
	public void setLockWait(int hold)
	{
		lockWait = hold;
	}
	
	/**
	 * Properties rejects null values, so a null benchmark throws NullPointerException; a second
	 * call replaces the earlier value.
	 */
	public void setBenchmark(String benchmark)
	{
		headers.put(HEADER_NAME_BENCHMARK, benchmark);
	}
	
	public void removeBenchmark()
	{
		headers.remove(HEADER_NAME_BENCHMARK);
	}
	
	/**
	 * Merges the given entries into this request's map, overwriting same-named headers and keeping
	 * the others. Only the argument's own keys are walked, so entries held only in its defaults
	 * are not copied.
	 */
	public void putHeaders(Properties headers)
	{
		String headerName;
		Iterator<Object> iheaders = headers.keySet().iterator();
		while(iheaders.hasNext())
		{
			headerName = (String)iheaders.next();
			this.headers.setProperty(headerName, headers.getProperty(headerName));
		}
	}

	public String getResponseBody()
	{
		return responseBody;
	}
	public String getResponseSoapString(){
		return soapResponse==null?"":soapResponse.asXML();
	}
	public Document getResponseSoapDocument()
	{
		return soapResponse;
	}
	
	public Properties getUserPreferenceVars()
	{
		return userPrefs;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.cmtools.core.request.IRequest#performLogonOnAuthenticationFault()
	 */
	public boolean performLogonOnAuthenticationFault()
	{
		return false;
	}
	

	/* (non-Javadoc)
	 * @see com.norbevia.cm.cmtools.core.request.IRequest#getFullEnvelope(java.lang.String, java.lang.String)
	 */
	public String getFullEnvelope(String passportId, String biBusNS)
	{
		// A full envelope is returned unchanged, so passportId and biBusNS are used only when the
		// content is a body fragment.
		if(!isFullEnvelope())
			return TextRequestRenderer.renderSOAPEnvelope(content, userPrefs, lockWait, passportId, biBusNS);
		else
			return content;
	}

	public void parse(Document doc)
		throws CMToolsException
	{
		soapResponse = doc;
			
		Node bodyNode = doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*");
		if (bodyNode != null){
			//extract body node and set response body
			responseBody = bodyNode.asXML();			
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.cmtools.core.request.IRequest#getHeaders()
	 */
	public Properties getHeaders()
	{
		return headers;
	}
	
	public boolean suppressErrors()
	{
		return true;
	}
	
	public void setHistorySOAPRequest(String text)
	{
		historySOAPRequest = text;
	}
	
	public String getHistorySOAPRequest()
	{
		return historySOAPRequest;
	}

	@Override
	public boolean wantsHistory() {
		return true;
	}
	
	

}
