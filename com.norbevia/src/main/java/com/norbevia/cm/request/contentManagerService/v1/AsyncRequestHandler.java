package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

/**
 * This is the base for requests that continue a conversation. A conversation id is required, and
 * the conversationContext is echoed back with a status.
 */
public abstract class AsyncRequestHandler extends RequestHandler 
{
	//
	// id_ is the conversation id taken from the conversationContext.
	//
	protected XMLElement conversationContext_ = null;
	protected String id_;
	
	public AsyncRequestHandler(CMStore store)
	{
		super(store);
	}
	
	@Override
	public void prepareRequest(IConfiguration c,Request rq) throws CMException {
	
		setReqParams(c, rq);
		// The root element is stored in didGetParmUsingXMLEl_ first, so that getParams can detect
		// a repeated call with the same element.
		didGetParmUsingXMLEl_ = getRootElement();
		getParams(didGetParmUsingXMLEl_);	
	}
	
	@Override
	public void getParams(XMLElement requestElement) throws CMException {

		//
		// By this point the generic code has parsed the conversationContext if any and
		// set it as XMLElement conversationContext in the exectionContext.
		//
    	if (didGetParmUsingXMLEl_ == requestElement && requestsInfo_.size() > 0 ) // in case this gets called more than once
        	didGetParmUsingXMLEl_ = null;
        else {
            conversationContext_ = CMExecutionContext.get().getConversationContext();
        	if (conversationContext_ != null) {
        		XMLElement idXML = conversationContext_.getOptionalChildWithName("id");
        		if (idXML != null)
        			id_ = idXML.value_;
        	}
        	
        	// A conversation id is required
        	if (id_ == null)
        	    throw new CMException("cmBadConversationId");
        }
	}
    
	/**
	 * Builds the conversationContext with the id, the given status and an
	 * affinityStrength of 0, creating it in the execution context if needed.
	 * @param status the conversation status
	 */
    protected void setConversationContext(String status)
    {
    	// The context is created and registered with the execution context only once; later calls
    	// overwrite the values of the existing children.
    	if (conversationContext_ == null) {
    		conversationContext_ = new XMLElement().addChild(null, "conversationContext",
    			CMSOAPConstants.NS_BIBUS, "conversationContext");
    		CMExecutionContext.get().setConversationContext(conversationContext_);
    	}
    	
    	conversationContext_.setChildValueWithName("id",
    			CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName(), id_);
    	conversationContext_.setChildValueWithName("status",
    			CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName(), status);
    	conversationContext_.setChildValueWithName("affinityStrength",
    			CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_INT.getName(), "0");
    }
}
