/*
 * Runs a deployment export as an asynchronous request. prepareRequest stores the request
 * parameters, loads the runnable object's stored options, and sets the deployment IPF;
 * doAsyncRequest later runs the inherited handle with the stored configuration and request.
 * getDeploymentOptions reads the OPTIONS property under lock, lets an "export" run option replace
 * the stored one, and passes each non-empty XML option value to getDeploymentOption before
 * validating. addRunHistory requires a historyLocation run option and attaches an asynchronous
 * history at that path. The response header, trailer, namespace and emit hooks are empty, so this
 * path writes no response body.
 */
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
public class AsyncExport 
extends export
implements AsyncRequest
{
    /**
     * The path names the object whose OPTIONS property getDeploymentOptions reads, and isSync_ is
     * cleared for every instance built here.
     */
    public AsyncExport(CMStore store, CMStorePath runnableObjStorePath) 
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
            // The same location string is kept, parsed into a store path and given to
            // AsyncDeploymentHistory with true, where AsyncImport passes false. Without a
            // historyLocation run option the request fails with cmMissingRunHistory.
            spRunHistory_ 			= (String) runOptions_.get("historyLocation");            
            spRunHistoryStorePath_ 	= CMStoreXPath.parse(spRunHistory_); 
            deploymentHistory = new AsyncDeploymentHistory(this, spRunHistory_, true);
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
        
        // No query is possible without the runnable object's path, so this fails before touching
        // the store.
        if (runnableObjStorePath_ == null)
            throw new CMException("cmMissingRunnableObj", new CMException.Parm("path", ""));
        // When the constructor received a null store, the store comes from the current execution
        // context.
        if (store_ == null)
            store_ = CMExecutionContext.get().getStore();
        CMStoreQueryResults results = null;
            
        // Make sure the runnable object exists, then set the options and archive
		CMProperty[] props = new CMProperty[] { CMProperty.OPTIONS };
		// The path's lock state is reset before the query, and the finally block releases the
		// results and lockMgr_'s locks whether the read succeeds or throws.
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
			// A missing row, a null value and a value of another type all raise the same
			// cmMissingProp error for OPTIONS.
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

		// An export value in the run options replaces any export option stored
		// in the deployment options.
		if(runOptions_ != null)
		{
			Object valueObj = runOptions_.get("export");
			if (valueObj != null)
			{
				if(deploymentOptions_ != null){

					// Only the first entry named export is removed, and the loop stops right away,
					// so the shift in indexes after remove never affects it. The run option's
					// value is then appended.
					for (int index = 0; index < deploymentOptions_.getSize(); index++) {
						CMDbStoreStringNameValuePair elItem =
							(CMDbStoreStringNameValuePair) deploymentOptions_.getItem(index);
						
						if (elItem.getName().equals("export")){
							deploymentOptions_.remove(index);
							break;
						}
					}
					deploymentOptions_.add("export", "deploymentOptionEnum", (String) valueObj, "deploymentOptionImportRuleArray");

				}

			}
		}       
	
		// Each option value is an XML string. Entries with a null name, an empty value or a root
		// without children are skipped, and any failure while interpreting one is rethrown as
		// cmFailReadDeployOption naming that option.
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
		// When getArchive is true, archive_ must be non-null once every option has been
		// interpreted.
		if (getArchive == true && archive_ == null) {
			throw new CMException("cmExpectedElementEmpty", new CMException.Parm("Name", "archive")); 
		}
		// Validation runs last, so it sees the stored options merged with any run option override.
		validateAndSetDefaultOptions();
    }
        
    /**
     * @lis.ignore
     */
    @Override
    public void prepareRequest(IConfiguration c,Request rq) throws CMException   	
    {	    	
        // The order is parameters, then options with an archive required, then IPF. Any
        // CMException clears DeploymentExecutionContext before it is rethrown.
        try
        {
            setReqParams(c, rq);
            getDeploymentOptions(null, true);
            setDeploymentIPF(true);
            // Report the IPF object type as a package
            if(entireContentStoreSelect_ == false && packageSelect_ == true)
            {
            	// Only a package selection that is not a whole-store selection reports the IPF
            	// object type, as the upper-cased package class name.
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
    	// This passes the inherited cmConfig_ and req_ fields to handle instead of taking new
    	// arguments.
    	this.handle(cmConfig_, req_);
    }
    
    /**
     * These four overrides are empty, so the asynchronous export writes no response envelope or
     * body.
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
