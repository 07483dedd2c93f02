package com.norbevia.cm.connectors.MSConnector;

import com.norbevia.cm.connectors.AsyncDOMResponseProcessor;
import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cmutils.xml.XMLUtils;

/**
 * Singleton bridge that turns history and run-option details into monitor service "add" SOAP
 * bodies and hands them to one shared bus connection handler.
 */
public class MSConnector implements MonitorServiceDelegate
{
	private MSBusConnectionHandler connectionHandler = null;
	
  	private static boolean isActive = false;
   	private static MSConnector theConnector = null;

  	/*
   	 * constructor
   	 * instantiates bus connection handler 
   	 */
	private MSConnector() throws CMException 
	{
		connectionHandler = new MSBusConnectionHandler();
	}
	
   /*
   * getMSConnector
   * @return MSConnector - a reference to the MSConnector singleton class
  * @throws CMException - if error is encountered
   */
  
	public static synchronized MSConnector getMSConnector() throws CMException 
	{
        // The class lock serializes creation, so only one handler is ever built. If the
        // constructor throws, theConnector stays null and isActive stays false.
        if (null == theConnector) 
	    {
	      theConnector  = new MSConnector();
	      isActive  = true;
		}
	    return theConnector;
	}

	
	private StringBuffer startAdd(StringBuffer sb)	
	{
		// Opens ms1:add and declares every prefix that the later fragments use (xsi, SOAP-ENC,
		// bus, ms1). It must come first and be matched by endAdd.
		sb.append("<ms1:");
		sb.append("add");		
		sb.append(" xmlns:SOAP-ENV=\"");
		sb.append("http://schemas.xmlsoap.org/soap/envelope/");
		sb.append("\" xmlns:xsi=\"");
		sb.append("http://www.w3.org/2001/XMLSchema-instance");
		sb.append("\" xmlns:SOAP-ENC=\"");
		sb.append("http://schemas.xmlsoap.org/soap/encoding/");
		sb.append("\" xmlns:xsd=\"");
		sb.append("http://www.w3.org/2001/XMLSchema");
		sb.append("\" xmlns:bus=\"");
		sb.append("http://developer.norbevia.com/schemas/bibus/3/");
		sb.append("\" xmlns:cm=\"");
		sb.append("http://developer.norbevia.com/schemas/bibus/3/");
		sb.append("\" xmlns:ms1=\"");
		sb.append("http://developer.norbevia.com/schemas/monitorService/1");
		sb.append("\">");
		return sb;
	}
	
	private StringBuffer endAdd(StringBuffer sb)	
	{
		sb.append("</ms1:");
		sb.append("add");
		sb.append(">");
		return sb;
	}
	
	private StringBuffer eventId(StringBuffer sb, String eventId)	
	{
		sb.append("<eventID xsi:type=\"xsd:string\">");
		// The event id is inserted without escaping.
		sb.append(eventId);
		sb.append("</eventID>");
		return sb;
	}
	
	//asynch options: a single primaryWaitThreshold of 0
	private StringBuffer addOptions(StringBuffer sb)	
	{
		sb.append("<options xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[1]\">");
		sb.append("<item xsi:type=\"bus:asynchOptionInt\">");
		sb.append("<name xsi:type=\"bus:asynchOptionEnum\">primaryWaitThreshold</name>");
		// A wait threshold of 0 asks the service to return at once instead of waiting for the
		// result.
		sb.append("<value xsi:type=\"xsd:int\">0</value>");
		sb.append("</item>");
		sb.append("</options>");
		return sb;
	}

	//simulates <parameters xsi:type="bus:parameterValueArrays" SOAP-ENC:arrayType="bus:parameterValue[0]"/>
	private StringBuffer parameters(StringBuffer sb)	
	{
		sb.append("<parameters xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parameterValue[0]\"/>");
		return sb;
	}
	 
	private StringBuffer historyDetail(StringBuffer sb, String severity, String detail)	
	{
		// The timestamp is taken at build time, not at send time.
		String now = CMDateUtils.getIsoDate();
		sb.append("<objects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:baseClass[1]\">");
		sb.append("<item xsi:type=\"bus:historyDetail\">");
		sb.append("<detail xsi:type=\"bus:stringProp\">");
		sb.append("<schemaInfo xsi:nil=\"true\"/>");
		sb.append("<value xsi:type=\"xsd:string\">");
		// Detail and severity are XML-escaped before they are appended.
		sb.append(XMLUtils.escape(detail));
		sb.append("</value>");
		sb.append("</detail>");
		sb.append("<detailTime xsi:type=\"bus:dateTimeProp\">");
		sb.append("<schemaInfo xsi:nil=\"true\"/>");
		sb.append("<value xsi:type=\"xsd:dateTime\">");
		sb.append(now);
		sb.append("</value>");
		sb.append("</detailTime>");
		sb.append("<severity xsi:type=\"bus:severityEnumProp\">");
		sb.append("<schemaInfo xsi:nil=\"true\"/>");
		sb.append("<value xsi:type=\"bus:severityEnum\">");
		sb.append(XMLUtils.escape(severity));
		sb.append("</value>");
		sb.append("</severity>");
		sb.append("</item>");	
		sb.append("</objects>");

		return sb;
	}
	
	private StringBuffer historyDetailRequestArguments( StringBuffer sb, CMDbStoreTypedNameValuePairArray props)
	{
		int propSize = props.getSize();
		sb.append("<objects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:baseClass[1]\">");
		sb.append("<item xsi:type=\"bus:historyDetailRequestArguments\">");
		sb.append("<options xsi:type=\"bus:optionArrayProp\">");
		sb.append("<schemaInfo xsi:nil=\"true\"/>");
		// The declared array length must equal the number of item elements written below, e.g. two
		// properties give "bus:option[2]" followed by two items.
		sb.append("<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[" + propSize + "]\">");
		for(int i = 0; i < propSize; i++)
		{
			CMTypedNameValuePair pair = props.getPair(i);
			// The pair's type name becomes the bus option type, e.g. "promptsOptionBool" gives
			// xsi:type="bus:promptsOptionBool".
			sb.append("<item xsi:type=\"bus:" + pair.getTypeName() +"\">");
		    sb.append(props.getXMLItemContent(i, CMProperty.NAME, 0));
			sb.append("</item>");
		}
		sb.append("</value></options></item></objects>");
		return sb;
	}

	/*
	 *  MONITOR SERVICE IMPLEMENTATION
	 *  
	 *  Adds historyDetail items associated with an event through the monitor service.
	 *  Requests are sent asynchronously.
	 */
	
	public void addHistoryDetail(final String detail, final String severity, final String eventId)
	{
		/*
		 
		<SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:SOAP-ENC="http://schemas.xmlsoap.org/soap/encoding/" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:bus="http://developer.norbevia.com/schemas/bibus/3/" xmlns:cm="http://developer.norbevia.com/schemas/bibus/3/" xmlns:ms1="http://developer.norbevia.com/schemas/monitorService/1">
		 <SOAP-ENV:Body> 
		 <ms1:add>  
		 <eventID xsi:type="xsd:string">i1A2C0E29B3E9D38B023A01C11F11.8</eventID> 
		 <objects xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="bus:baseClass[1]"> 
		 <item xsi:type="bus:historyDetail"> 
		 <detail xsi:type="bus:stringProp"> 
		 <schemaInfo xsi:nil="true"/> 
		 <value xsi:type="xsd:string">test-d</value> 
		 </detail> 
		 <detailTime xsi:type="bus:dateTimeProp"> 
		 <schemaInfo xsi:nil="true"/> 
		 <value xsi:type="xsd:dateTime">2006-09-26T18:42:03.101Z</value> 
		 </detailTime> 
		 <severity xsi:type="bus:severityEnumProp"> 
		 <schemaInfo xsi:nil="true"/> 
		 <value xsi:type="bus:severityEnum">INFO</value> 
		 </severity> 
		 </item> 
		 </objects> 
		 <parameters xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="bus:parameterValue[0]"/> 
		 <options xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="bus:option[1]"> 
		 <item xsi:type="bus:asynchOptionInt"> 
		 <name xsi:type="bus:asynchOptionEnum">primaryWaitThreshold</name> 
		 <value xsi:type="xsd:int">0</value> 
		 </item> 
		 </options> 
		 </ms1:add> 
		 </SOAP-ENV:Body> 
		 </SOAP-ENV:Envelope>
		*/
		BusMethod bpm = new MSPostMethod();
		StringBuffer sb = new StringBuffer();
	
		// Element order follows the monitor service add signature: eventID, objects, parameters,
		// options.
		startAdd(sb);
		eventId(sb, eventId);
		historyDetail(sb, severity, detail);
		parameters(sb);
		addOptions(sb);
		endAdd(sb);
		
		bpm.setBody(sb.toString());
		// Every instance method locks this instance, so sending can't interleave with terminate()
		// nulling the handler.
		synchronized (this)
		{
			// Once terminate() has run, the handler is null and the request is dropped without any
			// error.
			if (null != connectionHandler)
				connectionHandler.execute(bpm, new AsyncDOMResponseProcessor());
		}
	}

	public void addRunOptionDetail(final CMDbStoreTypedNameValuePairArray props, final String eventId)
	{
		/*
		<?xml version="1.0" encoding="UTF-8"?>
		<SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:SOAP-ENC="http://schemas.xmlsoap.org/soap/encoding/" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:bus="http://developer.norbevia.com/schemas/bibus/3/" xmlns:cm="http://developer.norbevia.com/schemas/bibus/3/" xmlns:ms1="http://developer.norbevia.com/schemas/monitorService/1">
		<SOAP-ENV:Body> 
		<ms1:add>	
		<eventID xsi:type="xsd:string">i1F1BC7EF6BF97408EA43C7011AB6A.8</eventID> 
		<objects xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="bus:baseClass[1]"> 
		<item xsi:type="bus:historyDetailRequestArguments"> 
		<options xsi:type="bus:optionArrayProp"> 
		<schemaInfo xsi:nil="true"/> 
		<value xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="bus:option[2]"> 
		<item xsi:type="bus:promptsOptionBool"> 
		<defaultPrompts xsi:type="xsd:boolean">false</defaultPrompts> 
		</item> 
		<item xsi:type="bus:outputVersionOptionString"> 
		<outputVersion xsi:type="xsd:string">PDF</outputVersion> 
		</item>
		</value> 
		</options>
		</item> 
		</objects> 
		<parameters xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="bus:parameterValue[0]"/> 
		<options xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="bus:option[1]"> 
		<item xsi:type="bus:asynchOptionInt"> 
		<name xsi:type="bus:asynchOptionEnum">primaryWaitThreshold</name> 
		<value xsi:type="xsd:int">0</value>
		</item> 
		</options> 
		</ms1:add> 
		</SOAP-ENV:Body> 
		</SOAP-ENV:Envelope>
		*/
		BusMethod bpm = new MSPostMethod();
		StringBuffer sb = new StringBuffer();
	
		// Same order as addHistoryDetail, with the objects part carrying run options instead of a
		// history detail.
		startAdd(sb);
		eventId(sb, eventId);
		historyDetailRequestArguments(sb, props);
		parameters(sb);
		addOptions(sb);
		endAdd(sb);
		
		bpm.setBody(sb.toString());
		synchronized (this) 
		{
			if (null != connectionHandler)
				connectionHandler.execute(bpm, new AsyncDOMResponseProcessor());    	
		}
	}
	 
	/**
	 * Reports true when nothing is pending, and also when the connector has been terminated.
	 */
	public boolean isComplete()
	{
		synchronized (this) 
		{
			if (null != connectionHandler)
				return (false == connectionHandler.isProcessing());
		}
		return true;
	}
	
	public void clear()
	{
		synchronized (this)
		{
			if (null != connectionHandler)
				connectionHandler.clear();
		}
	}
	
	public static synchronized void terminate()
	{
		// Repeated calls, or a call before any getMSConnector(), do nothing.
		if (true == isActive)
		{
			isActive = false;
			if (null != theConnector)
			{
				synchronized (theConnector) 
				{
					// Shuts the handler down under the instance lock, so no send, isComplete or
					// clear can be using it halfway through. It then nulls the handler so later
					// calls on an old reference do nothing.
					theConnector.connectionHandler.terminate();
					theConnector.connectionHandler = null;
				}
				// Clearing the reference lets the next getMSConnector() build a fresh connector
				// and handler.
				theConnector = null;
			}
		}
	}
}
