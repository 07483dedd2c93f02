/*
 * Answers a wait request for a conversation that run left unfinished. handle finds the
 * asynchronous request state under the hashed id_, then re-reads it every second until the request
 * is neither running nor queued, or until secondaryWaitThreshold_ milliseconds have passed. It
 * writes a waitResponse with status stillWorking or conversationComplete, or rethrows the failure
 * the request recorded. getParams, which reads the two options this class uses, must run before
 * handle.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.ASyncRequestManager;
import com.norbevia.cm.server.AsyncRequestState;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cm.util.CMStringUtils;

public class wait extends AsyncRequestHandler {

	/**
	 * Defaults to 30 seconds; the secondaryWaitThreshold option gives it in seconds.
	 */
	private int secondaryWaitThreshold_ = 30000;  // default in milliseconds
	/**
	 * Set from the option, and forced to true once the request has finished.
	 */
	protected boolean alwaysIncludePrimaryRequest_ = false;

	public wait(CMStore store)
	{
		super(store);
	}
	
	private static final int WAIT_INTERVAL = 1000; // milliseconds


	public void getParams(XMLElement requestElement)
		throws CMException
	{	
		// The base class reads the common request parameters first; only the two wait options are
		// read below.
		super.getParams(requestElement);
		
		XMLElement optionsXML = requestElement.getOptionalChildWithName("options");
		// options is optional, but every child must have a name element. Names are matched
		// case-sensitively, and any other option is ignored.
		if (null != optionsXML && null != optionsXML.children_) {
			for (int i=0;i<optionsXML.children_.size();i++) {
				XMLElement optionXML = optionsXML.children_.get(i);
				XMLElement optionNameXML = optionXML.getChildWithName("name");
				if (null != optionNameXML.value_) {
					// check the option name
					if (optionNameXML.value_.equals("secondaryWaitThreshold")) {
						XMLElement optionValueXML = optionXML.getChildWithName("value");
						// Seconds become milliseconds, so 10 gives 10000; non-numeric text throws
						// NumberFormatException.
						if (null != optionValueXML.value_) {
							// convert seconds to milliseconds
							secondaryWaitThreshold_ = Integer.parseInt(optionValueXML.value_) * 1000;
						}
					}
					else if (optionNameXML.value_.equals("alwaysIncludePrimaryRequest")) {
						XMLElement optionValueXML = optionXML.getChildWithName("value");
						if (null != optionValueXML.value_) {
			              	// Only "true", in any letter case, turns the flag on.
			              	alwaysIncludePrimaryRequest_ = new Boolean(optionValueXML.value_).booleanValue();
						}
					}
				}
			}
		}			
	}
	
	public boolean handle(IConfiguration c, Request rq) throws CMException {
	
		ASyncRequestManager asm = ASyncRequestManager.getInstance();
	
		// test if there is a request in this context
		String hashedId = asm.getHashedId(id_);
	    AsyncRequestState requestState = asm.getRequestStatus(hashedId);

		// A missing state entry means the conversation id is unknown, or its entry was already
		// removed.
		if (requestState == null)
		{
			throw new CMException("cmBadConversationId");      
		}

		String responseStatus = "";
		
		int state = requestState.getRequestState();
		int duration = 0; 

		// Polls in WAIT_INTERVAL steps. With the default 30000, the loop sleeps at most 30 times
		// and re-reads the state after each sleep; an interrupted sleep still counts as a full
		// interval.
		while(AsyncRequestState.isRequestRunning(state) || AsyncRequestState.isRequestQueued(state))
		{
			if(duration < secondaryWaitThreshold_)
			{
				try {
					Thread.sleep(WAIT_INTERVAL);
				} catch (InterruptedException e) {
				}
				duration += WAIT_INTERVAL;
				state = requestState.getRequestState();
			}
			else
			{
				break;
			}
			
		}	    
		
		// The state is tested again because the loop may have stopped on the time limit instead of
		// on completion.
		if (AsyncRequestState.isRequestRunning(state) || AsyncRequestState.isRequestQueued(state))
        {
        	// request has not finished in the right amount of time, report still working
        	responseStatus = "stillWorking";
        }
		else
		{			
			// determine the value for the responseStatus variable
			if (AsyncRequestState.isRequestException(state))
	        {
				// package exception and throw it back
				Exception e = requestState.getException();
	        	// A failed request's entry is removed before its exception is rethrown; anything
	        	// other than a CMException is wrapped as cmCMError.
	        	asm.removeRequestStatus(hashedId);
	        	if (e instanceof CMException)
	        		throw (CMException)e;
	        	else
	        		throw new CMException(e, "cmCMError");
	        }
			
			responseStatus = "conversationComplete";
			
			// A finished request always echoes its primary request, and its entry is then removed.
			alwaysIncludePrimaryRequest_ = true;
	        
	        asm.removeRequestStatus(hashedId);
			
		}
			
		setConversationContext(responseStatus);
		generateResponse(requestState, responseStatus);
		return true;
	}
	
	/**
	 * Writes a cm1:waitResponse that has the same result layout as run's runResponse.
	 */
	private void generateResponse(AsyncRequestState ars, String status) throws CMException
	{
		CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);	
		
		out.indent();
	   		
		// <cm1:waitResponse xmlns:cm1="http://developer.norbevia.com/schemas/contentManagerService/1">
		out.print(baLT);
		out.print("cm1");
	   	out.print(baColon);
	   	out.print("waitResponse");
	   	out.print(baPropNSDecl_Seg1);
	   	out.print("cm1");
	   	out.print(baEqualsQuote);
	   	out.print("http://developer.norbevia.com/schemas/contentManagerService/1");
	   	out.print(baQuote_GT_EOL);
	   
	   	out.indent();
	   	// <result xsi:type="bus:asynchReply">
		out.print(baLT);
		out.print("result");
	   	out.print(baElemSP_Seg1);
	   	out.print("bus");
	   	out.print(baColon);
	   	out.print("asynchReply");
	   	out.print(baQuote_GT_EOL);
	   
        // The primary request text was stored on this state by run's handle.
        if (alwaysIncludePrimaryRequest_)
        {
	   		out.print(CMStringUtils.getUTF8BytesFromString(ars.getPrimaryRequest()));
        }
		
		//<status xsi:type="bus:asynchReplyStatusEnum">
	   	out.print(baLT);
	   	out.print("status");
	   	out.print(baElemSP_Seg1);   	
	   	out.print("bus");
	   	out.print(baColon);
	   	out.print("asynchReplyStatusEnum");
	   	out.print(baQuote_GT);
	   	out.print(status);
	   	out.print(baLT_Slash);
	   	out.print("status");
	   	out.print(baGT_EOL);
		
		out.unindent(); 
		out.print(baLT_Slash);
	   	out.print("result");
	   	out.print(baGT_EOL);   
	
	   	out.unindent(); 
	   	out.print(baLT_Slash);
	   	out.print("cm1");
	   	out.print(baColon);
	   	out.print("waitResponse");
	   	out.print(baGT);
	}

	/**
	 * Nothing is checked before handle runs.
	 */
	@Override
	public void validate(IConfiguration c, Request r) throws CMException {
		// run start to perform async processing
	}

}
