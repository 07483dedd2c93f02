package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMNotification.EventNotificationManager;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;

/**
 * Unsubscribes from an event
 * 
 */
public class unsubscribe extends RequestHandler
{
    /**
     * Constructor
     * 
     * @param store The CMStore object used to get the store
     */
    public unsubscribe(CMStore store)
    {
        super(store);
    }

    /**
     * Gets the parameters of the request
     * 
     * @param configuration A CMConfiguration object
     * @param request A Request object
     * @throws CMException If an error occurred
     */
    public void prepareRequest(IConfiguration configuration, Request request) throws CMException
    {
        // The root element is remembered so that a later getParams call on the same element, once
        // requestsInfo_ is non-empty, is skipped instead of repeating the removal.
        didGetParmUsingXMLEl_ = getRootElement();
        getParams(didGetParmUsingXMLEl_);
    }

    /**
     * Gets the parameters of the request
     * 
     * @param requestElement The root XML element
     * @throws CMException If an error occurred
     */
    public void getParams(XMLElement requestElement) throws CMException
    {
        // A repeat call on the same element only clears the marker, so just the next matching call
        // is skipped.
        if (didGetParmUsingXMLEl_ == requestElement && requestsInfo_.size() > 0)
        { // Parameters were already read from this element; reset the marker and skip
            didGetParmUsingXMLEl_ = null;
            return;
        }

        // Get EventName parameter
        String eventName = null;
        XMLElement xmlElm = requestElement.getOptionalChildWithName("EventName");
        // A missing or empty EventName element leaves eventName null, and null is still passed to
        // removeEventObserver.
        if (xmlElm != null && xmlElm.value_ != null && xmlElm.value_.length() > 0)
        {
            eventName = xmlElm.value_;
        }
        EventNotificationManager enm = EventNotificationManager.getInstance();
        enm.removeEventObserver(eventName);
    }

    public void validate(IConfiguration configuration, Request request) throws CMException {}

    /**
     * Generates the response XML for a request
     * 
     * @param configuration A CMConfiguration object
     * @param request A Request object
     * @return true to indicate the request has been handled
     * @exception CMException if an error occurs
     */
    public boolean handle(IConfiguration configuration, Request request) throws CMException
    {

        generateResponse();
        return true;
    }

    /**
     * Generates the response XML document
     * 
     */
    public void generateResponse()
    {
        // The response is a single self-closing cm1:unsubscribeResponse element that carries only
        // its namespace declaration and holds no result data.
        CMIndentedPrintStream outXML = new CMIndentedPrintStream(oStream);
        outXML.indent();
        outXML.print(baLT);
        outXML.print("cm1");
        outXML.print(baColon);
        outXML.print("unsubscribeResponse");
        outXML.print(baPropNSDecl_Seg1);
        outXML.print("cm1");
        outXML.print(baEqualsQuote);
        outXML.print("http://developer.norbevia.com/schemas/contentManagerService/1");
        outXML.print(baQuote);
        outXML.print(baSlash_GT_EOL);
    }
}
