/*
 * Runs a stored export deployment, import deployment or content task asynchronously, and tells the
 * caller whether it finished within a short wait. getParams reads the object path, parameter
 * values and options from the request XML into fields and runOptions_. handle then looks up the
 * object, picks a matching asynchronous handler, queues it on the shared thread pool and blocks on
 * monitor until done() notifies it or nPrimaryTimeout milliseconds pass. It then reads the request
 * state from ASyncRequestManager under the hashed conversation id and writes a runResponse with
 * status working or conversationComplete, or rethrows the failure the request recorded. getParams
 * must run before handle, because handle depends on id_, runnableObjStorePath_, runOptions_ and
 * the stored XML elements it sets.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.constants.ContentTaskOption;
import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.ASyncRequestManager;
import com.norbevia.cm.server.AsyncRequest;
import com.norbevia.cm.server.AsyncRequestState;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.RequestManager;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.AsyncThreadPool;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cm.util.CMMap;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMUUID;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Executes a scheduable object.
 */
public class run extends AsyncRequestHandler
{

	/**
	 * The handler that does the real work on a pool thread; performRequest casts it to
	 * AsyncRequest, so every class assigned here must implement that interface.
	 */
	public RequestHandler rh_ = null;

	// values for parms
	public ArrayList<String> parameterValues_;

    /** XML Element of input path */
    protected XMLElement objectPathXML_;
    /** XML Element of input parameterValues */
    protected XMLElement parameterValueXML_;
    /** XML Element of input options */
    protected XMLElement optionXML_;

	/** an object to hold the monitor notification for primary timeout */
	protected Object monitor;

	/** primary wait threshold in milliseconds */
	protected int nPrimaryTimeout = 7000;

	/**
	 * When true, the response echoes the original request as a primaryRequest element; handle
	 * forces it to true once the request has finished.
	 */
	protected boolean alwaysIncludePrimaryRequest_ = false;

	/**
	 * Creates the parameter list, the option map that getParams fills and the monitor object that
	 * waitforNotificationOrTimeout and done() synchronize on.
	 */
	public run(CMStore store)
	{
		super(store);
		parameterValues_ = new ArrayList<String>();
		runOptions_ = new CMMap<Object>();
		monitor = new Object();
	}

        /**
         * Sets id_, the object path, parameterValues_ and runOptions_ from the request element.
         * Scalar options are stored as String and array options as ArrayList<String>, so later
         * lookups cast to String only for options expected to be scalar.
         */
        public void getParams(XMLElement requestElement)
                throws CMException
        {
            
            //if we have already been called with this parm element, don't do this processing

            if ((didGetParmUsingXMLEl_ == requestElement) &&
                (requestsInfo_.size() > 0)){
                                // Only a repeated call with the very same element, while
                                // requestsInfo_ is non-empty, is skipped; clearing the marker
                                // means the next call with that element is processed again instead
                                // of appending to parameterValues_ a second time.
                                didGetParmUsingXMLEl_ = null;
                                return;
            }
		
            CMExecutionContext ex = CMExecutionContext.get();
            
            // retrieve id_ from CMExecutionContext and create the first id_
			// if not exist
		    conversationContext_ = ex.getConversationContext();
		    // The request context is the conversation id; when it is absent or empty, a new UUID
		    // starts a new conversation, and handle hashes this id to find the request's state
		    // entry.
		    id_ = ex.getRequestContext();
		    if (id_ == null || id_.length() == 0)
		    		id_ = new CMUUID().toString();

            objectPathXML_ = requestElement.getChildWithName("objectPath");
            // A missing or empty objectPath leaves both runnable paths unset here, so
            // createRequestHandler has no path from this request to query.
            if (objectPathXML_!= null && objectPathXML_.value_ != null && objectPathXML_.value_.length() > 0)            
            {
                runnableObjSearchPath_ = objectPathXML_.value_;
    		    runnableObjStorePath_ = new CMStoreXPath(runnableObjSearchPath_);
            }            
            
		   // create parameter list values 		    
           parameterValueXML_ = requestElement.getOptionalChildWithName("parameterValues");
		    
           // Only an array-typed parameterValues element contributes; each child's value, null
           // included, is appended in document order.
           if (parameterValueXML_ != null && parameterValueXML_.isArray_) {
               List<XMLElement> nameList = parameterValueXML_.getChildren();
		       if(nameList != null)
		       {
			       ListIterator<XMLElement> nameIter = nameList.listIterator();
			       while (nameIter.hasNext())
			       {
				       XMLElement xmlElName = nameIter.next();
				       parameterValues_.add(xmlElName.value_);
			       }
		       }
           }
           
           
           // create the runOptions_ map
            optionXML_ = requestElement.getChildWithName("options");
            // Each option child has a name and a value child. A name that ContentTaskOption
            // recognises is stored as its value's raw XML; any other name is converted by the
            // rules below.
            if(optionXML_ != null && optionXML_.isArray_) {
                List<XMLElement> nameList = optionXML_.getChildren();
                if(nameList != null)
                {
                	ListIterator<XMLElement> nameIter = nameList.listIterator();
                	while (nameIter.hasNext())
                	{
                		XMLElement xmlElItem = nameIter.next();
                		String name = xmlElItem.getChildValueWithName("name");
                		if (isRunnableObjOption(name)) {
                			addRunnableObjOptIntoOptions(name, xmlElItem);
                		} else {
                        String value = null;
                		  ArrayList<String> arrayValue = null;
                		  try {
                        
                                // check whether value is an array
                                XMLElement valueNode = xmlElItem.getChildWithName("value");
                                // import and export keep their whole value element as escaped XML,
                                // preserveStoreIDs keeps its XML unescaped, any other array value
                                // becomes a list of its non-null child values, and a plain value
                                // is read as text.
                                if (name.equalsIgnoreCase("import") || name.equalsIgnoreCase("export")) {
                                    value = XMLUtils.escape(valueNode.toString());
                                }
                                else if (name.equalsIgnoreCase("preserveStoreIDs")) {
                                    value = valueNode.toString();
                                }
                                else if (valueNode.isArray_) {
                                    arrayValue = new ArrayList<String>();
                                    
                                    List<XMLElement> itemNodes = valueNode.getChildren();
                                    Iterator<XMLElement> itr = itemNodes.iterator();
                                    while (itr.hasNext()) {
                                        XMLElement itemNode = itr.next();                                    
                                        if (null != itemNode && null != itemNode.value_ ) {
                                            arrayValue.add(itemNode.value_);            
                                        }
                                    }
                                }
                                else {
                                       value = xmlElItem.getChildNonNullValueWithName("value");
                                }
                          } catch (Exception e) {
                                // Any failure while reading one option, for example a missing
                                // value child, skips only that option and keeps the others.
                                continue;
                          }
                        
                          // store when it is not null
                          if (null != value) {
                                // An option whose value ends up null is not stored at all.
                                runOptions_.put(name, value);
                          }
                          else if (null != arrayValue) {
                                runOptions_.put(name, arrayValue);
                          }
                		}
                	}
                }
            }
            
            String primaryWaitThreshold = null;
            // Given in seconds and kept in milliseconds, so 5 becomes 5000. Non-numeric text makes
            // parseInt throw NumberFormatException, and 0 lets the primary wait last until done()
            // is called.
            primaryWaitThreshold = (String) runOptions_.get("primaryWaitThreshold");
            if(primaryWaitThreshold != null)
            {
            	nPrimaryTimeout = Integer.parseInt(primaryWaitThreshold) * 1000;
            }

            String alwaysIncludePrimaryRequest = null;
            alwaysIncludePrimaryRequest = (String) runOptions_.get("alwaysIncludePrimaryRequest");
            if(alwaysIncludePrimaryRequest != null)
            {
            	// new Boolean(String) is true only for "true" in any letter case; any other text
            	// gives false.
            	alwaysIncludePrimaryRequest_ = new Boolean(alwaysIncludePrimaryRequest).booleanValue();
            }
}
        
    // Check runnable object's type, and create request handler instance
    private void createRequestHandler(CMStore store) throws CMException {
        
        // check object path
        CMStoreQueryResults results = null;
        // Queries the path with enumerate permission and requires exactly one match: no row, or a
        // second row after the first, both raise cmBadObjectPathSingleObject.
        try {
                results = store.executeQuery(runnableObjStorePath_, null, null, CMStore.OP_QUERY, CMStore.PERM_ENUMERATE, null);
                if (results == null || !results.next()) {
                        throw new CMException("cmBadObjectPathSingleObject");
                }
                
                // permission check
                if (!results.hasPermission("execute")) {
                    // Seeing the object is not enough; the caller must also hold execute
                    // permission on it.
                    throw new CMException("cmInsufficientPermissionsForRequest");
                }

                // create specific handler based on object type
                if (results.getObjectClass() == CMObjectClass.EXPORTDEPLOYMENT) {
                    // The object class picks the handler. Only export deployments, import
                    // deployments and content tasks are runnable, and any other class is rejected.
                    rh_ = new AsyncExport(store, runnableObjStorePath_);
                }
                else if (results.getObjectClass() == CMObjectClass.IMPORTDEPLOYMENT) {
                    rh_ = new AsyncImport(store, runnableObjStorePath_);
                }
                else if (results.getObjectClass() == CMObjectClass.CONTENTTASK) {
                    rh_ = new AsyncContentTask(store, runnableObjStorePath_, runnableObjSearchPath_);
                }
                else {
                    throw new CMException("cmBadObjectPathUnsupportedClass");                
                }
                
                if (results.next()) {
                        throw new CMException("cmBadObjectPathSingleObject");
                }
            } finally {
                // Releasing in finally frees the query results whether the checks pass or throw.
                if (results != null)
                    results.release();
            }
        
            // set properties
            rh_.setRunOptions(runOptions_);

            // A historyLocation option, when present, is passed to the handler as its history
            // path.
            String value = null;
            value = (String) runOptions_.get("historyLocation");
            if (value != null) {
                rh_.setHistoryPath(value);
            }
            
        // set request manager
        rh_.manager = (RequestManager)manager.clone();

            // set request parameters
        rh_.prepareRequest(cmConfig_, req_);
    }

	/**
	 * Runs on the request thread. It clones both execution contexts so the pool thread works on
	 * its own copies, starts the work, waits, and then answers from the recorded state. The
	 * deployment context is cleared in finally, whether handle returns or throws.
	 */
	public boolean handle(IConfiguration c, Request rq) throws CMException
	{
        // For the testAsyncFramework command, that subclass's getParams has already set rh_, so no
        // store lookup or permission check is made.
        try
        {
            
		    // make a copy CMExecutionContext and DeployementContext for the request
	        CMExecutionContext clonedCMEC = (CMExecutionContext)CMExecutionContext.get().clone();

	        // test framework will use its own request handler
	        if (!"testAsyncFramework".equals(rq.command)) {
                
                // Create request handler based on obj type - permission check is performed
                createRequestHandler(clonedCMEC.getStore());
	        }
	        
	        
	        // The thread id is the hashed conversation id; wait later hashes the same id_ to reach
	        // the same state entry.
	        rq.setIsRequestAsync(true);	    
	        // get an instance of an asyncrequest manager
	        ASyncRequestManager asm = ASyncRequestManager.getInstance();
		    
	        // create a hashed id for use in ASyncRequestManager
	        String hashedId = asm.getHashedId(id_);
	        
	        // set thread id in this request
	        rq.threadId = hashedId;
	        
	        // make a copy of DeploymentExecutionContext for the request
	        DeploymentExecutionContext clonedDCtx = (DeploymentExecutionContext)DeploymentExecutionContext.get().clone();
	    
	        // perform the request in a new thread
	        performRequest(rq, clonedCMEC, clonedDCtx); 
	        
	        // either wait for primary timeout or for request complete notification
	        waitforNotificationOrTimeout();
	        
	        // determine state of request
	        AsyncRequestState ars = ASyncRequestManager.getInstance().getRequestStatus(hashedId);
	        
	        // A missing state entry for the hash means the conversation id is unknown.
	        if (ars == null)
	        {
	    		throw new CMException("cmBadConversationId");      
	        }
	        
	        int requestState = ars.getRequestState();
	        
	        // check request exception list to see if anything was added
	        if (AsyncRequestState.isRequestException(requestState))
	        {
	        	// A failed request has its state entry removed before its stored exception is
	        	// rethrown; a CMException is rethrown as it is, and anything else is wrapped as
	        	// cmCMError.
	        	Exception e = ars.getException();
	        	asm.removeRequestStatus(hashedId);
	        	if (e instanceof CMException)
	        		throw (CMException)e;
	        	else
	        		throw new CMException(e, "cmCMError");
	        }
	        
	        // Still running or queued after the wait means the primary timeout came first, so the
	        // entry is kept for a later wait to poll.
	        String status = null;
	        // determine the value for the status element
	        if (AsyncRequestState.isRequestRunning(requestState) || AsyncRequestState.isRequestQueued(requestState))
	        {
	        		// when request is still running, we should return the working state
	            status = "working";
	        }
	        else
	        {
		        status = "conversationComplete";
		        // A finished request always echoes its primary request, and its entry is removed
		        // because no later wait needs it.
		        alwaysIncludePrimaryRequest_ = true;
		        
	        	// at this point the request is done, we can remove the hashmap entry
	        	// from the RequestStatusList in ASyncRequestManager.
	        	asm.removeRequestStatus(hashedId);	        	
	        	
	        }
	        
	        // add primary parms
	        ars.setPrimaryRequest(generatePrimaryRequest());
	        
	        // The primary request text was stored on the state just above, even while the request
	        // is still working, so a later waitResponse can include it. The conversation context
	        // is then updated with the status before the response is written.
	        setConversationContext(status);
	        
	        generateResponse(ars, status);
	        
	        return true;
        }
        finally
        {
	        // clear deploymentexecutioncontext
	        DeploymentExecutionContext.clear();
        }
    }
	
	/**
	 * Writes, as bytes to oStream, a cm1:runResponse element that wraps a bus:asynchReply result.
	 * The result holds the optional primary request and then the status element.
	 */
	private void generateResponse(AsyncRequestState ars, String status)
	{		
		CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);	
		
		out.indent();
	   		
		// <cm1:runResponse xmlns:cm1="http://developer.norbevia.com/schemas/contentManagerService/1">
		out.print(baLT);
		out.print("cm1");
	   	out.print(baColon);
	   	out.print("runResponse");
	   	out.print(baPropNSDecl_Seg1);
	   	out.print("cm1");
	   	out.print(baEqualsQuote);
	   	out.print("http://developer.norbevia.com/schemas/contentManagerService/1");
	   	out.print(baQuote_GT_EOL);
	   
	   	// <result xsi:type="bus:asynchReply">
		out.print(baLT);
		out.print("result");
	   	out.print(baElemSP_Seg1);
	   	out.print("bus");
	   	out.print(baColon);
	   	out.print("asynchReply");
	   	out.print(baQuote_GT_EOL);
        
	   	// This is the text from generatePrimaryRequest, which handle stored on the state just
	   	// before this call.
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
	   	out.print("runResponse");
	   	out.print(baGT);
	}
	
	/**
	 * Rebuilds the request as a primaryRequest element of type bus:asynchRequest whose name is
	 * run. It contains the objectPath, parameters and options XML, is written into a byte buffer
	 * and is decoded as UTF-8.
	 */
	private String generatePrimaryRequest() {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		CMIndentedPrintStream os = new CMIndentedPrintStream(baos);
		
		os.indent();os.indent();
        os.print(baLT);
        os.print("primaryRequest");
        os.print(baElemSP_Seg1);
        os.print("bus");
        os.print(baColon);
        os.print("asynchRequest");
        os.print(baQuote_GT_EOL);
        os.indent();
        os.print(baLT);
        os.print("name");
        os.print(baElemSP_Seg1);
        os.print("xsd");
        os.print(baColon);
        os.print("string");
        os.print(baQuote_GT);
        os.print("run");
        os.print(baLT_Slash);
        os.print("name");
        os.print(baGT_EOL); 
        
        // we want to indent 4 and include the first tag
        String sObjectPath = objectPathXML_.makeXML("\t\t\t\t", true, false);
        os.print(CMStringUtils.getUTF8BytesFromString(sObjectPath));
        
        // parameterValues is optional. When present, its element is renamed in place to
        // parameters, so the stored element keeps that name afterwards.
        if(parameterValueXML_!=null) {
		        
			//parameterValueXML_ is named parameterValues, therefore we need to rename the element
		    //to parmaeters in order get the correct xml written out
			parameterValueXML_.name_ = "parameters";
		    String sParameters = parameterValueXML_.makeXML("\t\t\t\t", true, false);
	        os.print(CMStringUtils.getUTF8BytesFromString(sParameters));
        
        }
        
        String sOptions = optionXML_.makeXML("\t\t\t\t", true, false);
        os.print(CMStringUtils.getUTF8BytesFromString(sOptions));
        os.unindent();
        os.print(baLT_Slash);
        os.print("primaryRequest");
        os.print(baGT_EOL);
        
        String utf8Str = null;
		try {
			// UTF-8 is a charset every JVM must support, so this catch only logs, and the method
			// would then return null.
			utf8Str = baos.toString("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// We should never reach here
			CMIndications.logException(ex);
		}
        return utf8Str; 
	}

	/**
	 * Hands rh_ to the shared pool together with this object, the request and the cloned contexts;
	 * done() is the method that wakes the thread waiting in handle.
	 */
	private void performRequest(Request rq, CMExecutionContext ectx, DeploymentExecutionContext dctx)
	{
        ASyncRequestManager asm = ASyncRequestManager.getInstance();
        AsyncThreadPool threadPool = asm.getThreadPool();
        threadPool.execute((AsyncRequest)rh_, this, rq, ectx, dctx);    
	}

	// waits until either the request completes or the timeout occurs  
	void waitforNotificationOrTimeout()
	{
		try 
    	{
			synchronized(monitor) 
			{
				// Waits at most nPrimaryTimeout milliseconds, 7000 by default, and 0 means no
				// limit. An interrupt ends the wait quietly, and handle reads the request state
				// afterwards in every case.
				monitor.wait(nPrimaryTimeout);
			}
		}
		catch (InterruptedException ie)
		{
	
		}
	}
	
	// this is the method that receives notification that the request has completed
	public void done()
	{
		synchronized(monitor)
		{
			// Wakes the thread blocked in waitforNotificationOrTimeout on the same monitor.
			monitor.notify();
		}
			
	}
	
    /**
     * Determine is this option to be a runnable object option
     */
    private boolean isRunnableObjOption(String sOptionName) {
        
            boolean isRunObjOpt = false;
            
            // An option belongs to the runnable object exactly when ContentTaskOption.forString
            // returns a value for its name.
            if (ContentTaskOption.forString(sOptionName) != null) {
                isRunObjOpt = true;
            }
            
            return isRunObjOpt;
    }
    
    private void addRunnableObjOptIntoOptions(String propName, XMLElement elOption) {
                
            // Stores the value child's XML text under the option name; with no value child, the
            // option is not added.
            XMLElement elValue = elOption.getOptionalChildWithName("value");
            if (elValue != null) {
                    String sValue = elValue.makeXML("", true, false, false);
                    runOptions_.put(propName, sValue);
            }
    }

    /**
     * Nothing is checked here; the checks happen in getParams and createRequestHandler.
     */
    @Override
    public void validate(IConfiguration c, Request r) throws CMException {
        // run start to perform async processing	
    }
}
