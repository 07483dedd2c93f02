/*
 * Migrates a module object by creating smartsModule objects from it. upgrade takes the searchPath
 * from the upgrade data, locks that path, opens a transaction and reads the module's analytics,
 * definition, storeID and tenantID through queryObject. getSmartsObjects hands these to a migrate
 * method loaded by reflection in invoke, which returns one property map per new object.
 * createSmartsModule adds each map as a child of the module, and the transaction is committed only
 * after all of them are added. release then rolls back any open transaction and frees the locks,
 * and the collected outcome is mapped to an upgrade result.
 */
package com.norbevia.cm.plugin.cm.upgrade.endor;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartsModuleUpgrade implements CMUpgradePlugin{
	/**
	 * Loaded by name at run time in invoke; if it cannot be found, the ClassNotFoundException ends
	 * as an error result.
	 */
	public static final String SMARTS_CLASS = "com.ibm.smarts.ca.upgrade.analytics.ModuleAnalyticsMigrator";
	public static final String ANALYTICS = "analytics";
	public static final String BASEANALYTICS = "baseAnalytics";
	public static final String BASEDEFINITION = "baseDefinition";
	public static final String DEFAULT_NAME = "defaultName";
	public static final String DEFINITION = "definition";
	public static final String PARENTID = "parentID";
	public static final String SEARCHPATH = "searchPath";
	public static final String SMARTS_DATA = "smartsData";
	public static final String STOREID = "storeID";
	public static final String TENANTID = "tenantID";
	public static final String TAGS = "tags";
	
	/**
	 * Instance state set in upgrade and used by release to free the locks requested on the search
	 * path.
	 */
	protected ICMLockManager lockManager;

	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
		
	}

	public void terminate() throws Exception {
	
	}
	/**
	 * Failures are collected in exception or message instead of returning from the try, so release
	 * always runs before a result is chosen.
	 */
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
		//step1 get store properties
		CMStorePath storePath  = null;
		CMException exception = null;
        String message = null;
        // Set when migrate returns an empty list; it is checked first and yields a not-required
        // result.
        boolean emptySmartsModule = false;
        Map<String,String> moduleProperties = new HashMap<String,String>();
		CMStore store = CMExecutionContext.get().getStore();
		CMProperty[] properties = new CMProperty[]{
	                CMObjectClass.MODULE.getProperty(ANALYTICS),
	                CMObjectClass.BASEMODULE.getProperty(BASEANALYTICS),
	                CMProperty.STOREID,
	                CMObjectClass.MODULE.getProperty(DEFINITION),
	                CMObjectClass.BASEMODULE.getProperty(BASEDEFINITION),
	                CMProperty.TENANTID
	               };
		String searchPath = CMDataUpgradeUtils.getPropertyValue(data, SEARCHPATH);
        if (searchPath == null)
        {
            // Without a searchPath nothing is locked or queried and null is returned.
            return null;
        }
        storePath = CMStoreXPath.parse(searchPath);
        try {
        	//query module object and get module properties.
        	storePath.setLockManagerUsageFlag(ICMLockManager.LM_PATHUSAGE_ADD);
        	// Locks are requested before the transaction begins; release frees them after any
        	// rollback.
        	lockManager = store.getLockManager();
            lockManager.requestLocks(storePath);
    	    store.beginTransaction();
    	    moduleProperties = queryObject(store,properties,searchPath);
    	    // queryObject returns null when the path matches nothing; then no migration runs, no
    	    // flag or error is set, and the method falls through to a success result with an empty
    	    // map.
    	    if(moduleProperties != null){
    	    	List<Map<String,Object>> smartsObjects = getSmartsObjects(moduleProperties);
    	    	//get smart. create new instances for each smart object.
    	    	if(!smartsObjects.isEmpty()){
    	    		// PARENTID holds the module's object ID written with Integer.toString in
    	    		// queryObject, so this parse round-trips and every new object is added under
    	    		// the module.
    	    		int parentID = Integer.valueOf(moduleProperties.get(PARENTID));
    	    		String tenantID = moduleProperties.get(TENANTID);
    	    		for(Map<String,Object> objList:smartsObjects){
    	    			String objName = (String)objList.get(DEFAULT_NAME);
    	    			createSmartsModule(store,parentID,tenantID,objName,CMObjectClass.SMARTSMODULE,objList);
    	    		}
    	    		// The commit comes only after every object is added; if any addObject throws,
    	    		// the transaction is still open and release rolls all of them back.
    	    		store.commitTransaction();
    	    	}
    	    	else{
    	    		// No commit here, so release rolls back the transaction opened above.
    	    		emptySmartsModule = true;
    	    	}
    	    }   
        }
        catch (CMException ex) {
            exception = ex;
        }
        catch (Exception ex) {
            // An exception without a message still yields error text through toString, e.g. a bare
            // NullPointerException gives its class name.
            message = ex.getMessage();
            if (message == null) {
            	message = ex.toString();
            }            
        }
        finally {
            release(store);
        }
        if(emptySmartsModule) {
        	return CMUpgradeResultFactory.createUpgradeNotRequiredResult();
        }
        else if (exception != null) {
            // The cmDuplicateObject code, compared case-insensitively, is treated as not required
            // rather than as an error.
            if (exception.getCode().equalsIgnoreCase("cmDuplicateObject")) {   
                //module id exists do nothing
                return CMUpgradeResultFactory.createUpgradeNotRequiredResult();
            }
            message = exception.getMessage();
            return CMUpgradeResultFactory.createErrorUpgradeResult(message);
        }
        else if (message != null) {
            return CMUpgradeResultFactory.createErrorUpgradeResult(message);
        }
        else {
            return CMUpgradeResultFactory.createSuccessUpgradeResult(Collections.EMPTY_MAP);
        }
	}
	/**
	 * Reads the first row for searchPath with admin query permission and maps it to named strings;
	 * the query results are released in finally whether or not reading succeeds.
	 */
	private Map<String,String> queryObject(CMStore store, CMProperty[] properties, String searchPath) throws Exception{
		CMStoreQueryResults queryResult = null;
		try{
			Map<String,String> moduleProps = new HashMap<String,String>();
			// Only the first row is read.
			queryResult = store.executeQuery(searchPath, properties, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
			if(queryResult.next()){
				CMObjectClass objectClass = queryResult.getObjectClass();
				// Column indexes follow the properties array built in upgrade: 0 analytics and 3
				// definition for a module, 1 baseAnalytics and 4 baseDefinition for a base module,
				// 2 storeID and 5 tenantID for both. An object of any other class leaves ANALYTICS
				// and DEFINITION unset.
				if (objectClass.equals(CMObjectClass.MODULE))
	            {
					moduleProps.put(ANALYTICS,extractValue(queryResult, 0));
					moduleProps.put(DEFINITION,extractValue(queryResult, 3));
	            }
	            if (objectClass.equals(CMObjectClass.BASEMODULE))
	            {
	            	moduleProps.put(ANALYTICS,extractValue(queryResult, 1));
	            	moduleProps.put(DEFINITION,extractValue(queryResult, 4));
	            }
	            moduleProps.put(STOREID,extractValue(queryResult, 2));
	            moduleProps.put(TENANTID,extractValue(queryResult, 5));
	            // The numeric object ID, not the storeID string, becomes the parent of the new
	            // objects.
	            moduleProps.put(PARENTID,Integer.toString(queryResult.getObjectID()));
	            return moduleProps;
			}
			return null;	
		}
		catch(Exception ex){
			throw ex;
		}
		finally{
			if (queryResult != null)
            {
                queryResult.release();
            }
		}
	}
	/**
	 * Values that arrive as a Reader are read fully into a string; null or empty values become a
	 * single space, so an empty definition is passed to migrate as " " rather than null.
	 */
	private String extractValue(CMStoreQueryResults queryResults, int index)  throws CMException, IOException
    {
        Object value = null;
        String svalue = null;
        
        try {
        	value = queryResults.getValue(index);
       }
        catch (CMException e)
        {
            throw e;
        }
        
        if (value instanceof Reader)
        {
            svalue = CMStreamUtils.readReaderIntoString((Reader)value);
        }
        else if (value != null)
        {
            svalue = value.toString();
        }
        return (svalue != null && svalue.length() > 0) ? svalue : " ";
    }
	/**
	 * Passes storeID, definition and analytics, in that order, to invoke; STOREID is always
	 * present because queryObject stores it in every map it returns, but ANALYTICS and DEFINITION
	 * are null for an object that is neither a module nor a base module.
	 */
	private List<Map<String,Object>> getSmartsObjects(Map<String,String> moduleProp) throws Exception{
		List<Map<String,Object>> smartsObjects = new    ArrayList<Map<String,Object>>();
		String analytics  = null;
		String moduleDefinitation = null;
		String moduleStoreID = null;
		try{
			analytics = moduleProp.get(ANALYTICS);
			moduleDefinitation = moduleProp.get(DEFINITION);
			moduleStoreID = moduleProp.get(STOREID).toString();
			smartsObjects = invoke(moduleStoreID,moduleDefinitation,analytics);
			return smartsObjects;
		}
		catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Builds two parallel lists of properties and values at matching positions, starting with
	 * tenantID; each map key is looked up as a smartsModule property and its value added as is,
	 * except tags, which must be a String[] and are copied into a CMDbStoreStringArray. Any
	 * failure is logged and rethrown so upgrade can classify it.
	 */
	private void createSmartsModule(CMStore store,int parentID,String tenantID,String name,CMObjectClass objClass,Map<String,Object> properties) throws Exception{
		ArrayList<CMProperty> smartsModuleProps = new ArrayList<CMProperty>();
	    ArrayList<Object> smartsModulePropsValues = new ArrayList<Object>();
	    //set tenentID
	    smartsModuleProps.add(CMProperty.TENANTID);
	    smartsModulePropsValues.add(tenantID);
        try{
        	for(Map.Entry<String,Object>entry  : properties.entrySet()){
        		smartsModuleProps.add(CMObjectClass.SMARTSMODULE.getProperty(entry.getKey()));
        		//tags need to be converted to a CMDbStoreStringArray
        		if(entry.getKey().equalsIgnoreCase(TAGS)){
        			CMDbStoreStringArray cmTagsStrArr = new CMDbStoreStringArray();
        			String[] tagStrArr = (String[]) entry.getValue();
        			for(String tagStr : tagStrArr){
        				cmTagsStrArr.add(tagStr);
        			}
        			smartsModulePropsValues.add(cmTagsStrArr);
        		}
        		else{
        			smartsModulePropsValues.add(entry.getValue());
        		}
        	}
        	// The new object is named by the map's defaultName value and created under parentID.
        	store.addObject(parentID,new CMDbStoreString(name), objClass,smartsModuleProps, smartsModulePropsValues);
        }
        catch(Exception ex){
        	CMIndications.logException(ex);
        	throw ex;  
        }
	}
	/**
	 * Rolls back a transaction that is still open, as after an empty migration or any failure
	 * before the commit, then frees the locks; every exception here is swallowed so cleanup never
	 * replaces the upgrade outcome.
	 */
	private void release(CMStore store)
    {
        try
        {
            if (store.inTransaction())
            {
                try
                {
                    store.rollbackTransaction();
                }
                catch (Exception e)
                {
                }
            }
            lockManager.releaseLocks();
        }
        catch (Exception e)
        {
        }
    }
	/**
	 * migrate is looked up as a public method taking three Strings and invoked with a null target,
	 * so it must be static. An InvocationTargetException is unwrapped and its cause rethrown
	 * inside a new plain Exception, so even a CMException from migrate reaches the general catch
	 * in upgrade.
	 */
	private List<Map<String,Object>> invoke(String moduleStoreID,String moduleDefinitation,String analytics) throws Exception{
		   List<Map<String,Object>> smartsObjectsNew = null;
		   try {
			   //get class invoke method migrate
			   Class<?> cls = Class.forName(SMARTS_CLASS);
			   Method method = cls.getMethod("migrate", new Class[]{String.class, String.class, String.class});
			   smartsObjectsNew = (List<Map<String,Object>>) method.invoke(null, new Object[]{moduleStoreID,moduleDefinitation,analytics});
			   return smartsObjectsNew;
		   }catch(InvocationTargetException exception){
			   if(exception.getCause() != null){
				   throw new Exception(exception.getCause());
			   }
			   else{
				   throw exception;
			   }
		   }catch(Exception exception){
			   throw exception;
		   }
	}
		   
}
