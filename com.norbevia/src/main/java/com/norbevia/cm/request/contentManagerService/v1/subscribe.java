/*
 * Handles a subscribe request by building one EventObserver from the request XML and registering
 * it under an event name with the EventNotificationManager instance. It then writes a
 * subscribeResponse element with no content. prepareRequest parses the root element through
 * getParams and remembers it in didGetParmUsingXMLEl_. A later getParams call with that same
 * element, while requestsInfo_ is non-empty, only clears that marker instead of parsing again.
 * validate does nothing, and handle only writes the response.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMNotification.EventNotificationManager;
import com.norbevia.cm.server.CMNotification.EventObserver;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.ListIterator;

public class subscribe extends RequestHandler
{
	
    public subscribe(CMStore store)
    {
	super(store);
    }


    public void
    prepareRequest(IConfiguration c, Request rq)
	throws CMException
    {
	// The marker lets getParams recognise a repeat call on this same root element.
	didGetParmUsingXMLEl_ = getRootElement();
	getParams(didGetParmUsingXMLEl_);
    }


    /**
     * Builds the observer from the EventName, subject and Observer children. If EventName is
     * absent or empty, eventName stays null and the observer is still registered under null.
     */
    public static void 
    addObserversFromXML(XMLElement xmlEl) throws CMException
    {
	String eventName = null;
	EventObserver eob = new EventObserver();
	XMLElement xmlElm = xmlEl.getChildWithName("EventName");
	if ( xmlElm!=null && xmlElm.value_ != null && xmlElm.value_.length() > 0)
	    eventName = xmlElm.value_;
	    
	xmlElm =  xmlEl.getChildWithName("subject");
	if (xmlElm!=null)
	{
	    XMLElement xmlElm2 = xmlElm.getChildWithName("operations");
	
	    if ( xmlElm2 != null)
	    {
		// The operations list is created only when an operations element exists; each child with a
		// value contributes its text.
		eob.operations_ = new ArrayList();
		ArrayList  listOps = xmlElm2.getChildren ();
		if (listOps != null)
		{
		    ListIterator iterOp = listOps.listIterator ();
		    while (iterOp != null && iterOp.hasNext())
		    {
			XMLElement xmlElOp =  (XMLElement) iterOp.next();
			if (xmlElOp != null && xmlElOp.value_ != null)
			{
			    eob.operations_.add(xmlElOp.value_);
			}
		    }
		}
	    }

	    xmlElm2 = xmlElm.getChildWithName("classNames");
	    if ( xmlElm2 != null)
	    {
		eob.classNames_ = new ArrayList();
		ArrayList  listIds = xmlElm2.getChildren ();
		if (listIds != null)
		{
		    ListIterator iterIds = listIds.listIterator ();
		    while (iterIds != null && iterIds.hasNext())
		    {
			XMLElement xmlElOp =  (XMLElement) iterIds.next();
			if (xmlElOp != null && xmlElOp.value_!= null)
			{
			    String className = xmlElOp.value_;
			    eob.classNames_.add(className);

			    // For each class name, the class is looked up in the current context's store, and
			    // both property lists are rebuilt against it. With several class names, the lists
			    // therefore end up resolved against the last one.
			    CMStore store = CMExecutionContext.get().getStore();
			    CMObjectClass cmobc = store.getObjectClasses().getClassByName(className);
			    XMLElement xmlElm3 = xmlElm2.getOptionalChildWithName("triggerProperty");
			    if (xmlElm3 != null)
			    {
				eob.triggerProps_ = new ArrayList();
				ArrayList props = xmlElm3.getChildren();
				if (props != null)
				{
				    ListIterator li = props.listIterator ();
				    while (li != null && li.hasNext())
				    {
					XMLElement xmlProp =  (XMLElement) li.next();
					if (xmlProp != null && xmlProp.value_ != null)
					{
					    // Each property name is resolved in the class found above, and whatever
					    // getProperty returns is added.
					    CMProperty prop = cmobc.getProperty (xmlProp.value_);
					    eob.triggerProps_.add (prop);
					}
				    }
				}
			    }

			    xmlElm3 = xmlElm2.getOptionalChildWithName("returnPropertyValues");
			    if (xmlElm3 != null)
			    {
				eob.returnPropertyValues_ = new ArrayList();
				ArrayList returnProps = xmlElm3.getChildren();
				if (returnProps != null)
				{
				    ListIterator li2 = returnProps.listIterator ();
				    while (li2 != null && li2.hasNext())
				    {
					XMLElement xmlElPropValues =  (XMLElement) li2.next();
					if (xmlElPropValues != null && xmlElPropValues.value_ != null)
					{
					    CMProperty prop = cmobc.getProperty (xmlElPropValues.value_);
					    eob.returnPropertyValues_.add (prop);
					}
				    }
				}
			    }
			}
			
		    }
		}
	    }
	}

	xmlElm = xmlEl.getChildWithName("Observer");
	if (xmlElm != null)
	{
	    eob.observerName_ = xmlElm.getChildValueWithName("name");
		
	    String url =  xmlElm.getChildValueWithName("URI");
	    if (url != null)
	    {
		try
		{
		    eob.observerURI_ =  new URI (url);
		}
		catch (URISyntaxException use)
		{
		    // An unparsable URI is reported as a CMException carrying only the parser's message.
		    throw new CMException (use.getMessage ());
		}
	    }
		
	    eob.soapActionValue_ = xmlElm.getOptionalChildValueWithName("SOAPAction");
	    // A missing notifyEvery_min reads as 0. A value of 0 or below becomes NOTIFY_IMMEDIATELY
	    // (for example, -5 or 0), while 10 stays 10.
	    eob.notifyEveryMin_ =  xmlElm.getOptionalChildIntValueWithName("notifyEvery_min", 0);
	    
	    if (eob.notifyEveryMin_ <= 0)
		eob.notifyEveryMin_ = EventObserver.NOTIFY_IMMEDIATELY;
	    
	    String sExpires =  xmlElm.getOptionalChildValueWithName("expires");
	    if (sExpires != null)
		eob.expiryTime_ = Timestamp.valueOf(sExpires);
	    
	}

	EventNotificationManager enm = EventNotificationManager.getInstance ();
	enm.addEventObserver(eventName, eob);
    }


    public void 
    getParams (XMLElement requestElement) 
	throws CMException
    {
	// Parsing is skipped only when this element was already parsed in prepareRequest and
	// requestsInfo_ is non-empty. Otherwise the element is parsed again and another observer is
	// registered. Clearing the marker means a third call would parse as well.
	if (didGetParmUsingXMLEl_ == requestElement && 0 < requestsInfo_.size())
	{
	    didGetParmUsingXMLEl_ = null; return;
	}

	addObserversFromXML(requestElement);
    }

    public void
    validate(IConfiguration c, Request r) throws CMException {}

    public boolean 
    handle(IConfiguration c, Request r) throws CMException
    {
	// All registration happened during parameter parsing, so handling only writes the response.
	generateResponse();
	return true;
    }

    public void
    generateResponse()
    {
	CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
		
	out.indent();

	// Writes the subscribeResponse name under the cm1 prefix, declares cm1 as the v1 namespace,
	// and ends the element. No subscription details are echoed back.
	out.print(baLT); out.print("cm1");out.print(baColon); out.print("subscribeResponse");
	out.print(baPropNSDecl_Seg1); out.print ("cm1");out.print(baEqualsQuote);out.print ("http://developer.norbevia.com/schemas/contentManagerService/1");out.print(baQuote);
	out.print(baSlash_GT_EOL);

    }

}
