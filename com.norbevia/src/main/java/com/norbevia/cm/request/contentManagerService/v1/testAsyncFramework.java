package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.AsyncRequest;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.util.CMUUID;

/**
 * Runs a handler that only sleeps, so the async run/wait flow can be tested without a stored
 * object.
 */
public class testAsyncFramework extends run
{
    public class dummyAsyncHandler extends RequestHandler implements AsyncRequest
    {
        public dummyAsyncHandler(CMStore store, CMStorePath runnableObjStorePath)
        {
            super(store);
            // The base run stores no object path here, so this field takes whatever was already
            // set on the outer instance.
            runnableObjStorePath_ = runnableObjStorePath;
        }
        
    	public void prepareRequest(IConfiguration c, Request rq) throws CMException
        {
            setReqParams(c, rq);
        }
        
    	public void doAsyncRequest() throws Exception 
		{
			CMExecutionContext.get();
			
			// setup an interval to wait to generate fake work
			int nSleepCount = 30;
			// The sleep count is in seconds, one per loop pass; it defaults to 30.
			String sSleepCount = (String) runOptions_.get("asynctest_sleepcount");
			if(sSleepCount != null)
			{
				nSleepCount = Integer.parseInt(sSleepCount);
			}
			
			// we might get a canel while we sleep and if that happens we must stop
			// before the specified amount of time has elapsed.  here we simulate thread
			// work by sleeping for up to the above nSleepCount
			boolean cancelled = req_.checkIfRequestHasBeenCancelled();
			int i = 0;
			// Cancellation is checked after each one-second sleep, so a cancel takes effect within
			// about a second.
			while (!cancelled && i<nSleepCount)
			{
				try 
				{
					Thread.sleep(1000);
					i++;
					// If the sleep is interrupted, i is not incremented, so that pass is repeated.
					cancelled = req_.checkIfRequestHasBeenCancelled();
				} catch (InterruptedException ie) {
				}
			}
			
		}
    	
		/**
		 * Called only through doAsyncRequest in the thread pool; returning false marks direct
		 * handling as unused.
		 */
		public boolean handle(IConfiguration config_, Request r) throws CMException 
		{
        	// we should never get here since the doAsyncRequest should be used 
        	// so just return false
			return false;
		}

        public void validate(IConfiguration c, Request r) throws CMException
        {
            // nothing to do here since we are dummy task, and not handling request, but simulating
            // an async request handler
        }  
    }
    
	public testAsyncFramework(CMStore store)
	{
		super(store);
	}
    
    public void getParams(XMLElement requestElement)
    throws CMException
    {
        
        //if we have already been called with this parm element, don't do this processing
        
        if ((didGetParmUsingXMLEl_ == requestElement) &&
            (requestsInfo_.size() > 0)){
            didGetParmUsingXMLEl_ = null;
            return;
        }
        
        CMExecutionContext ex = CMExecutionContext.get();
        
        // retrieve id_ from CMExecutionContext and create the first id_
	    // if not exist
	    conversationContext_ = ex.getConversationContext();
	    id_ = ex.getRequestContext();
	    if (id_ == null || id_.length() == 0)
	    	id_ = new CMUUID().toString();
        
        objectPathXML_ = requestElement.getChildWithName("objectPath");
        if (objectPathXML_!= null && objectPathXML_.value_ != null && objectPathXML_.value_.length() > 0)            
        {
            runnableObjSearchPath_ = objectPathXML_.value_;
        }            
        // Create a dummy run subclass and use that instead so we have a handler
        // rather than re-writing a lot of the base class run 
        rh_ = new dummyAsyncHandler(store_, runnableObjStorePath_);
        
		   // create parameter list values 		    
		parameterValueXML_ = requestElement.getOptionalChildWithName("parameterValues");
		    
		if (parameterValueXML_ != null && parameterValueXML_.isArray_) 
		{
			if (parameterValueXML_.hasChildren())
			{
				for (XMLElement xmlElName : parameterValueXML_.getChildren())
				{
					parameterValues_.add(xmlElName.value_);
				}
			}
		}           
           
		// create the runOptions_ map
		optionXML_ = requestElement.getChildWithName("options");		
		// Unlike run, options are required here and every value is stored as plain text, including
		// import/export.
		if(optionXML_.isArray_ && optionXML_.hasChildren())
		{
			for (XMLElement xmlElItem : optionXML_.getChildren())
			{
				String name = xmlElItem.getChildValueWithName("name");
				String value = xmlElItem.getChildNonNullValueWithName("value");
				runOptions_.put(name, value);
			}
		}            
		
		String primaryWaitThreshold = null;
		primaryWaitThreshold = (String) runOptions_.get("primaryWaitThreshold");
		if(primaryWaitThreshold != null)
		{
		    // Seconds are converted to milliseconds, as in run.
		    nPrimaryTimeout = Integer.parseInt(primaryWaitThreshold) * 1000;
		}
		
		String alwaysIncludePrimaryRequest = null;
		alwaysIncludePrimaryRequest = (String) runOptions_.get("alwaysIncludePrimaryRequest");
		if(alwaysIncludePrimaryRequest != null)
		{
			alwaysIncludePrimaryRequest_ = new Boolean(alwaysIncludePrimaryRequest).booleanValue();
		}
		
        rh_.setRunOptions(runOptions_);	    
        // The handler is prepared here because handle skips createRequestHandler for this command.
        rh_.prepareRequest(cmConfig_, req_);
    }	
}
