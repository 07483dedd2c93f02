package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multitenancy.MultiTenancyUtils;
import com.norbevia.cm.multitenancy.Tenant;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CMDbStoreTenantRegistry implements TenantRegistry {

    protected CMDbStoreTenantPersistor persistor;
    protected Map <String, Tenant> stringToTenant;
    protected Map <Integer, Tenant> intToTenant;
    /**
     * The next int ID to hand out. It only grows, so the IDs of deleted tenants are not reused
     * within this instance.
     */
    protected int nextIntID;
    private CMStorePathFactory pathFactory;

    /**
     * Creates a new CMDbStoreTenantRegistry and loads the tenant mapping data 
     * from the data store using a new CMDbStoreTenantPersistor.
     * 
     * @throws CMException If there is a data store problem.
     */
    protected CMDbStoreTenantRegistry() throws CMException {
        this(new CMDbStoreTenantPersistor(), new CMStorePathFactory());
    }

    /**
     * Creates a new CMDbStoreTenantRegistry and loads the tenant mapping data 
     * from the data store using the given CMDbStoreTenantPersistor.
     * 
     * @param persistor The persistor used to access the CMTENANTID table
     * @param pathFactory The factory used to create query paths
     * @throws CMException If there is a data store problem.
     */
    protected CMDbStoreTenantRegistry(CMDbStoreTenantPersistor persistor, CMStorePathFactory pathFactory) throws CMException 
    {        
        // Initialize our helper variables
        this.persistor = persistor;
        this.pathFactory = pathFactory;
        stringToTenant = new HashMap<String, Tenant>();
        intToTenant = new HashMap<Integer, Tenant>();

        // Load the tenant mappings from our persistent store
        List<Tenant> tenants = new ArrayList<Tenant>();
        // addTenant is the private map helper, not a database insert; loaded rows are only indexed
        // in memory.
        nextIntID = persistor.loadTenants(tenants);
        for (Tenant tenant: tenants) {
            addTenant(tenant);
        }
    }

    /**
     * Gets the tenant's string ID associated with the given tenant int ID.
     * 
     * Note: An unknown int ID is treated as a programming error and results
     * in an IllegalStateException. Callers should check for invalid IDs using 
     * isExistingTenant API if they know the input might be invalid. 
     * 
     * @param numericalID The tenant's int ID to translate.
     * @return The string based ID of the tenant.
     */
    public synchronized String getTenantIdStringFromInt(int numericalID) {
    	Tenant tenant = intToTenant.get(numericalID);
    	if (null == tenant) {
    		throw new IllegalStateException("Unknown tenantID int: "+numericalID);
    	}
    	return tenant.getStringId();
    }

    /**
     * Gets the tenant's int ID associated with the given tenant string ID.
     * 
     * @param textID The tenant's string ID to translate.
     * @param createIfNotExist If true, will create a new tenant record if this
     *   ID isn't already associated with a tenant. If false, will throw an
     *   exception for non-existent tenants.
     * @return The int based ID of the tenant.
     * @throws CMException If a matching tenant is not found
     */
    public synchronized int getTenantIdIntFromString(String textID, boolean createIfNotExist) throws CMException {
    	if (null == textID)
    		textID = "";
        // Lookups use the normalized form, so differently written versions of the same tenant
        // share one mapping. A null ID becomes the empty string before this step.
        textID = MultiTenancyUtils.normalizeTenantIDString(textID);
    	Tenant tenant = stringToTenant.get(textID);
        if (null == tenant) {
            if (!createIfNotExist)
                throw new CMException("cmInvalidTenantID", new CMException.Parm("tenantID",textID));
            tenant = createNewTenantMapping(textID);
            
        }
        return tenant.getIntId();
    }

    /**
     * Gets the tenants' int IDs associated with the given tenant string IDs.
     * 
     * @param textIDs The tenants' string IDs to translate.
     * @param dropNonExistent If true, non-existent tenantIDs will be dropped
     *  out of the list. Otherwise, an exception will be thrown.
     * @return The int based IDs of the tenant.
     * @throws CMException In the case that a matching tenant is not found and 
     *   dropNonExistent is false, or there's another error looking it up. 
     */
    public synchronized int[] getTenantIdsAsIntArray(Collection <String> textIDs, boolean dropNonExistent) throws CMException {
        if (textIDs == null) {
            throw new IllegalArgumentException("textIDs must not be null.");
        }
        // Eliminate any tenants that don't exist if dropNonExistent is true
        if (dropNonExistent) {
            List <String> mutable = new ArrayList<String>(textIDs);
            // Iterating backwards lets remove(i) run without shifting the indices still to be
            // visited.
            for (int i=mutable.size()-1; i>=0; i--) {
                // The existence check normalizes the string the same way as the later lookup.
                String id = (null == mutable.get(i)) ? "" : mutable.get(i);
                if (!isExistingTenant(MultiTenancyUtils.normalizeTenantIDString(id)))
                    mutable.remove(i);
            }
            textIDs = mutable;
        }
        // Turn it into the int array
        int intIDs[] = new int[textIDs.size()];
        int index=0;
        for (String textID : textIDs) {
            intIDs[index++] = getTenantIdIntFromString(textID, false);
        }
        return intIDs;
    }
    
    public synchronized Set<String> getTenantIdStrings()
    {
    	// Returns a copy, so callers cannot change the registry and are not affected by later
    	// changes.
    	return new HashSet<String>(stringToTenant.keySet());
    }

    private void addTenant(Tenant tenant) {
        stringToTenant.put(tenant.getStringId(), tenant);
        intToTenant.put(new Integer(tenant.getIntId()), tenant); 
    }
    
    /**
     * Creates a new tenant with the specified ID, giving it a new tenant int ID
     * @param textID The ID for which to create a new tenant
     * @return The newly created tenant
     * @throws CMException 
     */
    private Tenant createNewTenantMapping(String textID) throws CMException {
        Tenant newTenant = new Tenant(textID, nextIntID);
        // The row is written before the maps and counter change, so a failed insert leaves the
        // in-memory state untouched.
        persistor.addTenant(newTenant);
        addTenant(newTenant);
        nextIntID++;
        return newTenant;
    }

    public synchronized void deleteTenants(Integer tenantId) throws CMException {
    	
    	if(tenantId == null) {
    		return;
    	}
    	
    	// The row is deleted before the maps change; if the delete throws, the tenant stays
    	// registered.
    	persistor.deleteTenant(tenantId);
    	Tenant tenant = intToTenant.remove(tenantId);
    	if(tenant != null)
    		stringToTenant.remove(tenant.getStringId());
	}

	public synchronized int getTenantCount() {
        return stringToTenant.size();
    }

    public synchronized boolean isExistingTenant(String tenant) {
        return stringToTenant.containsKey(tenant);
    }
    
    /**
     * Returns the tenant object's default name, or the tenant ID string itself when nothing is
     * found or the query fails.
     */
    public String getTenantObjectDefaultName(CMStore store, String tenantIDStr) {
        String tenantDefaultName = tenantIDStr;
        {
            CMStoreQueryResults results = null;
            ICMLockManager lockMgr = store.getLockManager();
            try {
                StringBuffer queryPathBuf = new StringBuffer("/directory/tenants/tenant[@tenantID=");
                queryPathBuf.append(CMStoreXPath.attributeQuoteString(tenantIDStr));
                queryPathBuf.append("]");                                
                ICMStorePath queryPath = pathFactory.createCMStoreXPath(queryPathBuf.toString(), 10);
                CMProperty[] props = { CMProperty.DEFAULTNAME };
                lockMgr.requestLocks(queryPath);
                // Only the first result is read.
                results = store.executeQuery(queryPath,props,null,CMStore.OP_QUERY,CMStore.PERM_ADMINQUERY,null);
                if (results.next()) {
                    tenantDefaultName = results.getValue(0).toString();
                }
            } catch (CMException e) {
                // fall back to the tenant ID as the name
            } finally {
                    if (results != null) {
                        CMQueryUtils.safeQueryResultsRelease(results);
                    }
                try {
                    lockMgr.releaseLocks();
                } catch (CMException ex) {
                    CMIndications.logException(ex);
                }                         
            }
        }
        return tenantDefaultName;
    }
}
