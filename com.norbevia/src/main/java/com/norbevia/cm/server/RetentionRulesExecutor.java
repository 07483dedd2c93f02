package com.norbevia.cm.server;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.request.delete;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cmutils.date.DateUtils;
import com.norbevia.cmutils.date.Duration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RetentionRulesExecutor {

	private CMStore store;
	private CMStorePathFactory storePathFactory;
	private IRequestTransactionManager transactionManager;
	
	public RetentionRulesExecutor(CMStore store, CMStorePathFactory storePathFactory, IRequestTransactionManager transactionManager) {
		this.store = store;
		this.storePathFactory = storePathFactory;
		this.transactionManager = transactionManager;
	}
	
	protected CMStore getStore() {
		return store;
	}
	
	protected IRequestTransactionManager getTransactionManager() {
		return transactionManager;
	}
	
	protected CMStorePathFactory getCMStorePathFactory() {
		return storePathFactory;
	}
	
	// Returns true if the object with the given id was deleted.
	public boolean executeRetentionRules (CMRetentionRule rule, String path, int obj_id) throws CMException{
		return executeRetentionRules(rule, path, obj_id, -1);
	}

	/**
	 * Executes the retention rules.
	 * 
	 * @param rule The retention rule.
	 * @param path A database path to the retention point where retention rules are executed.
	 * @param obj_id An object id to check if it will be deleted.
	 * @param tenantIDFilter Only execute the retention rules on the given tenants.
	 * @return <code>true</code> if the object referred to by obj_id was deleted.
	 * @throws CMException
	 */
	public boolean executeRetentionRules (CMRetentionRule rule, String path, int obj_id, int tenantIDFilter) throws CMException{
		
		boolean deleted = false;
		CMStoreQueryResults results = null;
		try {
			getTransactionManager().beginExecutingRetentionRule();
			results = getRetentionRuleResults(store, rule, path, tenantIDFilter);
			// The query transaction is committed before the deletes, and each result is then
			// deleted in its own transaction, so one long transaction is never held.
			getTransactionManager().commitExecutingRetentionRule();
			if (results == null) {
				return false;
			}
			
			while(results.next()){
				// An obj_id of 0 or below never matches, so the method returns false however many
				// objects are deleted.
				if(obj_id > 0 && obj_id == results.getObjectID()) {
					deleted = true;
				}
				deleteRetentionRuleResultInTransaction(store, results);
			}
		} finally {
			if(results != null) {
				results.release();
			}
		}
		return deleted;
	}
	
	private  void deleteRetentionRuleResultInTransaction(CMStore store,
			CMStoreQueryResults results) throws CMException {
		// deleting for a result id separate from the above to not keep the transaction open
		
		getTransactionManager().beginExecutingRetentionRule();
		deleteRetentionRuleResult(store, getStoreIdBasedPath(results));
		getTransactionManager().commitExecutingRetentionRule();
	}
	
	protected void deleteRetentionRuleResult(CMStore store, String path) throws CMException {
		delete.deleteDescendants(store, path, 512, true);
	}

	public CMStoreQueryResults getRetentionRuleResults (CMStore store, CMRetentionRule rule, String path)
		throws CMException
	{
		return getRetentionRuleResults (store, rule, path, -1);
	}
	
	/**
	 * Applies the rules to the store for a given path and returns the resulting CMStore results.
	 * 
	 * @param store The persistent store to apply the retention to.
	 * @param rule The retention rule to apply to the store.
	 * @param path The path to the retention point in the store.
	 * @param tenantIDFilter pass -1 if all tenant owned objects must be evaluated for deletion else pass the tenantID when only an object owned by this tenant must be deleted.
	 * @return The CMStore results
	 * @throws CMException
	 */
	public CMStoreQueryResults getRetentionRuleResults (CMStore store, CMRetentionRule rule, String path, int tenantIDFilter)
		throws CMException
	{
		return getRetentionRuleResults( false, store, rule, path, tenantIDFilter);
	}


	private CMStoreQueryResults getRetentionRuleResults (boolean returnRetainableObjects, CMStore store, CMRetentionRule rule, String path, int tenantIDFilter)
		throws CMException, CMStoreParseException
	{
		CMStoreQueryResults results = null;
		int maxNumber = rule.getMaxObjects();
		String duration = rule.getMaxDuration();
		Date cutOffDate = null;
		Date now = null;

        if (duration != null && duration.length() > 0)
        {
            now = new Date();

            try {
                Duration durationObj = new Duration(duration);
                cutOffDate = durationObj.subtractFrom(now);
            }
            catch (NumberFormatException e) {
                throw new CMException ("cmBadDurationProp", new CMException.Parm("Value", duration));
            }
        }
       	
        // With no positive maximum and no duration the rule has nothing to enforce, and null is
        // returned.
        if (maxNumber < 1 && cutOffDate == null) {
		    return results;
        }
		
		String basePath = getBaseObjectPath(path);
        if (basePath == null)
            return results;

		StringBuilder buf = new StringBuilder(256)
			.append(basePath)
			.append(getClassFilter(rule));

 		// This is the duration-only case: the date comparison goes into the query itself, so every
 		// row it returns already qualifies.
 		if (maxNumber < 1) {
 			String propertyComparator;
 			if (returnRetainableObjects) {
 				propertyComparator = " >= '"; // value is equal to or later than cut off date
 			} else {
 				propertyComparator = " < '"; // value is earlier than cut off date
 			}
 			buf.append("[@")
 				.append(rule.getProperty().getName())
 				.append(propertyComparator)
 				.append(CMDateUtils.getIsoDate(cutOffDate))
               	.append("']");
 		
			CMStorePath affectedObjectsPath = getCMStorePathFactory().createCMStoreXPath(buf.toString());
	
			results = store.executeQuery(affectedObjectsPath, null, null, CMStore.OP_DELETE, CMStore.PERM_ADMINQUERY, null);
			
			// process all query results
			while (results.next()) {
				// results already meet the filter criteria, leave them as is
			}
			// The loop above reads every result once, and reset then rewinds them for the caller.
			results.reset(); // reset the query results to the start for use by the caller
		} else {
	        CMStorePath affectedObjectsPath = getCMStorePathFactory().createCMStoreXPath(buf.toString());
			// Results are sorted by the rule property in descending order, so each tenant's newest
			// objects use up its quota first.
			results = store.executeQuery(affectedObjectsPath, new CMProperty[] { rule.getProperty() },
					new OrderByField[] { new OrderByField(true, rule.getProperty()) }, CMStore.OP_DELETE, CMStore.PERM_ADMINQUERY, null); 
			
			Map<Integer, Integer> tenantMaxNumMap = new HashMap<Integer, Integer>();
			
			while (results.next()) {
				Integer tenantID = results.getTenantID();
				// With a filter of -1 every tenant is evaluated.
				if(tenantIDFilter >= 0 && (tenantIDFilter != tenantID)) {
					results.exclude();  // Exclude this object as the tenantID filter does not match.
 					continue;
				}
				
				// Each tenant has its own quota: for example, with maxNumber 3 the first three
				// kept objects of every tenant are retained separately.
				int tenantMaxnumber = maxNumber;
				if( !tenantMaxNumMap.containsKey(tenantID)) {
					tenantMaxNumMap.put(tenantID, tenantMaxnumber);
				} 
				else {
					tenantMaxnumber = tenantMaxNumMap.get(tenantID);
				}
				
				boolean keep = true;
                if (cutOffDate != null)
                {
                    Object value = results.getValue(0);
                    if (value != null)
                    {
                        Date objDate = DateUtils.parse(value.toString());
                        // An object with no date value counts as keep; for example, a one-day
                        // duration keeps only objects newer than 24 hours ago.
                        keep = objDate.after(cutOffDate);
                    }
                }
				
				// Both branches exclude opposite sets. The keep query leaves objects inside the
				// quota that are not too old, and the delete query leaves the rest. The quota is
				// spent even on objects that are too old.
				if (returnRetainableObjects) {
                    if (tenantMaxnumber-- <= 0 || ! keep)
                        results.exclude();
				} else {
                        if (tenantMaxnumber-- > 0 && keep)
                            results.exclude();
	            }
				tenantMaxNumMap.put(tenantID, tenantMaxnumber);
			}
			results.reset(); // reset the query results to the start for use by the caller
		}
		return results;
	}

	private String getBaseObjectPath(String path)
		throws CMException
	{
		// When names are tenant-scoped, the path is resolved to its store id so the query targets
		// one object; if nothing matches, null is returned and no retention runs.
		if (!ConfigurationFactory.getConfig().namesHaveTenantScope())
        {
            return path;
        }

        CMStorePath xpath = getCMStorePathFactory().createCMStoreXPath(path);
        CMStoreQueryResults results = store.executeQuery(xpath, null, null, 0, 0, null);

        try	{
			if (!results.next()) {
				return null;
			}

            return getStoreIdBasedPath(results);
		} finally {
			results.release();		
		}
	}
	
	protected String getStoreIdBasedPath (CMStoreQueryResults results)
		throws CMException
	{
        int id = results.getObjectID ();
		return CMStoreXPath.encodeStoreIdToPathString(store.getObjectStoreID(id));
    }
	


	private StringBuilder getClassFilter(CMRetentionRule rule) {
		StringBuilder buf = new StringBuilder(256)
			.append("/*[");
		
		ArrayList<CMObjectClass> classes = rule.getObjectClass().getDerivedClasses();
		for (int i=0; i < classes.size(); i++) {
			CMObjectClass cls = classes.get(i);
			if (i != 0) {
				buf.append(" or ");
			}
			buf.append("@objectClass='").append(cls.getName()).append('\'');
		}
		buf.append(']');
		
		return buf;
	}
	
	public CMStoreQueryResults getKeepRetentionRuleResults(CMStore store, CMRetentionRule rule, String path)
		throws CMException
	{
		return getRetentionRuleResults(true, store, rule, path, -1);
	}

}
