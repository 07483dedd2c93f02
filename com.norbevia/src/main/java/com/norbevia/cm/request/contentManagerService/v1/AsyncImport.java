package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.dbstore.properties.CMDbStoreStringNameValuePair;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.deployment.AsyncDeploymentHistory;
import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AsyncRequest;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMXMLUtils;

/**
 * @lis.implementation
 *  cci.startInclude.CCI-CCL-AsyncCode
 *  This class ducks a number of the generic APIs on the DeploymentService class to give a syncronous
 *  feel to the API.
 * cci.endInclude.CCI-CCL-AsyncCode
 *
 */
public class AsyncImport 
extends importRequest
implements AsyncRequest
{
    /**
     * isSync_ is false, which marks this import as running asynchronously.
     */
    public AsyncImport(CMStore store, CMStorePath runnableObjStorePath) 
    {
        super(store);
        
        runnableObjStorePath_ = runnableObjStorePath;
        isSync_ = false;
    }
    
    /**
     * @lis.ignore
     */
    @Override
    protected void addRunHistory() throws CMException 
    {
		//Make sure historyLocation is actually set in the runOptions
    	if ((runOptions_ != null) && (runOptions_.containsKey("historyLocation")))
    	{
            spRunHistory_ 			= (String) runOptions_.get("historyLocation");            
            spRunHistoryStorePath_ 	= CMStoreXPath.parse(spRunHistory_); 
            deploymentHistory = new AsyncDeploymentHistory(this, spRunHistory_, false);
            
            // Make Sure our Store Path refers to somebody real
            if (spRunHistoryStorePath_ == null) 
            	throw new CMException("cmMissingRunHistory");
            if (store_ == null)
                store_ = CMExecutionContext.get().getStore();
        
            CMStoreQueryResults results = null;
    		// The run history node is queried under lock; its id and those of its ancestors are
    		// collected into RunHistoryIDs_.
    		spRunHistoryStorePath_.clearLocksHaveBeenObtained();
    		try {
    			try{
    			    // Save the id of the node that we are dealing with
	    		    results = store_.executeQuery(spRunHistoryStorePath_, null, null, CMStore.OP_QUERY, 8704, null);					
    			}catch(CMStoreObjectNotFound e){
    				throw new CMException("cmObjectNotFoundPath", new CMException.Parm("Path", spRunHistory_)); 
    			} 
    			// We are under lock, so make sure we can still see the object
    			if (results.next())
				{
    				RunHistoryIDs_.add(results.getObjectID());
    				String parentStrPath = results.getParentSearchPath();
    				CMStorePath parentPath = new CMStoreXPath(parentStrPath);
    				
    				// Walk up the parents and save their ids as well
    				while(parentPath != null && parentPath.size() > 1)
    				{
    					// The previous result set is released before each parent query so that
    					// only one is open at a time; the finally block releases the last one.
    					results.release();results = null;
    					// query the parent
    					results = store_.executeQuery(parentPath, null, null,
								CMStore.OP_QUERY, CMStore.PERM_WRITE, null);
						
    					// if one result is found, set the parent path equal to the current path's parent
						if(results.next())
    					{
	    					RunHistoryIDs_.add(results.getObjectID());
	    					parentStrPath = results.getParentSearchPath();
	    					parentPath = new CMStoreXPath(parentStrPath);
	    				}
    					
    					// otherwise there is really no parent
						else
							parentPath = null;
    				}
				}
    		} finally {
    			if (results != null) {
    				results.release();
    				results = null;
    			}
    			// The locks are released whether or not the walk finished.
    			lockMgr_.releaseLocks();
    		}
    	}
    	else
    		throw new CMException("cmMissingRunHistory");
    }
    
    /**
     * @lis.ignore
     */
    @Override
    public void getDeploymentOptions(XMLElement optionsXmlElm, boolean getArchive)
    throws CMException {
        
        if (runnableObjStorePath_ == null)
            throw new CMException("cmMissingRunnableObj", new CMException.Parm("path", ""));
        if (store_ == null)
            store_ = CMExecutionContext.get().getStore();
        CMStoreQueryResults results = null;
            
        // Make sure the runnable object exists, then set the options and archive
		CMProperty[] props = new CMProperty[] { CMProperty.OPTIONS };
		// Lock state is cleared before the query, and the locks are released in the finally block
		// on every exit path.
		runnableObjStorePath_.clearLocksHaveBeenObtained();
		try {
			try{
			    results = store_.executeQuery(runnableObjStorePath_, props, null, CMStore.OP_QUERY, 8704, null);
			}catch(CMStoreObjectNotFound e){
				throw new CMException("cmObjectNotFoundPath", new CMException.Parm("Path", runnableObjSearchPath_)); 
			} 
			// We are under lock, so make sure we can still see the object
			if (! results.next())
				throw new CMException("cmMissingProp", new CMException.Parm("Prop",
						CMProperty.OPTIONS.getName())); 
			Object propValueObject = results.getValue(0);
			if (propValueObject == null)
				throw new CMException("cmMissingProp", new CMException.Parm("Prop",
						CMProperty.OPTIONS.getName())); 
			if (! (propValueObject instanceof CMDbStoreTypedNameValuePairArray) )
				throw new CMException("cmMissingProp", new CMException.Parm("Prop",
						CMProperty.OPTIONS.getName())); 
			deploymentOptions_ = (CMDbStoreTypedNameValuePairArray)propValueObject;
		} finally {
			if (results != null) {
				results.release();
				results = null;
			}
			lockMgr_.releaseLocks();
		}
		
		// At this point, options given in the run options, such as upgradeClasses,
		// are added to the deployment options
		
		if(runOptions_ != null && deploymentOptions_ != null)
		{
			// upgradeClasses and preserveStoreIDs are appended without first removing an existing
			// entry of the same name, unlike import.
			Object valueObj = runOptions_.get("upgradeClasses");
			if (valueObj != null)
			{
				deploymentOptions_.add("upgradeClasses", "deploymentOptionEnum", (String) valueObj, "deploymentOptionClassEnumArray");
			}
			
			valueObj = runOptions_.get("preserveStoreIDs");
			if (valueObj != null)
			{
				deploymentOptions_.add("preserveStoreIDs", "deploymentOptionEnum",
						(String) valueObj, "deploymentOptionBoolean");
			}
			
			valueObj = runOptions_.get("import");
			if (valueObj != null)
			{
				// replace the existing import option
				for (int index = 0; index < deploymentOptions_.getSize(); index++) 
				{
					CMDbStoreStringNameValuePair elItem =
						(CMDbStoreStringNameValuePair) deploymentOptions_.getItem(index);
					
					if (elItem.getName().equals("import")){
						deploymentOptions_.remove(index);
						break;
					}
				}
				
				
				
				deploymentOptions_.add("import", "deploymentOptionEnum", (String) valueObj, "deploymentOptionImportRuleArray");
			}
		}
		
		// Each option whose value is a non-empty XML document with at least one child is passed to
		// getDeploymentOption; any failure names the option.
		for (int index = 0; index < deploymentOptions_.getSize(); index++) 
		{
			CMDbStoreStringNameValuePair elItem = (CMDbStoreStringNameValuePair) deploymentOptions_
					.getItem(index);
			if(elItem != null)
			{
				String itemName = elItem.getName();
				if(itemName != null)
				{
					String sXMLValue = elItem.getValue();
					if (sXMLValue != null && (! sXMLValue.equals("")))
					{
						// e.g. "<archive>...</archive>".
						XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(sXMLValue);
						if (rootEl != null && rootEl.children_ != null && rootEl.children_.size() > 0) {
							try {
								// Interpret the contents of the option
								getDeploymentOption(itemName, rootEl);
							} catch (Exception ex) {
								throw new CMException(ex, "cmFailReadDeployOption",
										new CMException.Parm[] { new CMException.Parm("Name", itemName) }); 
							}
						}
					}
				}
			}
		}
		// Stored options that contain no archive make the request fail.
		if (getArchive == true && archive_ == null) {
			throw new CMException("cmExpectedElementEmpty", new CMException.Parm("Name", "archive")); 
		}
		validateAndSetDefaultOptions();
    }
        
    /**
     * @lis.ignore
     */
    @Override
    public void prepareRequest(IConfiguration c,Request rq) throws CMException   	
    {	    	
        // A failure during preparation clears the deployment execution context before rethrowing,
        // so no partial state is left behind.
        try
        {
            setReqParams(c, rq);
            getDeploymentOptions(null, true);
            setDeploymentIPF(true);
            // Report the IPF object type as a package
            if(entireContentStoreSelect_ == false && packageSelect_ == true)
            {
            	CMExecutionContext ctx = CMExecutionContext.get();
            	ctx.setIPFObjectType(CMObjectClass.PACKAGE.getName().toUpperCase());
            }
        }
        catch(CMException ex)
        {
            DeploymentExecutionContext.clear();
            throw ex;
        }
    }
    
    
    @Override
    public void doAsyncRequest() throws CMException 
    {
    	this.handle(cmConfig_, req_);
    }
    
    /**
     * These overrides are empty so that the asynchronous run writes no SOAP response body.
     */
    @Override
    protected void setResponseHeader() {}
    @Override
    protected void setResponseTrailer() {}
    @Override
    protected void setNamespace() {}
    @Override
    protected void emitResponse(String tabPrefix) {}

}
