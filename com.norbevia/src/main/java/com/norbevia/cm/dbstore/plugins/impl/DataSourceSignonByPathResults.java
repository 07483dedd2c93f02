/*
 * Results for the by-path form of dataSourceSignon. The cache query starts from the data-source
 * ids that were gathered earlier instead of from the root, and runs with lock usage derived from
 * the action.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreLockUtil;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.List;

public class DataSourceSignonByPathResults extends
		DataSourceSignonQueryResults {

	public DataSourceSignonByPathResults(int[] startObjects,int numStartObjects, 
			CMDbStore store, ICMStorePath query, CMProperty[] properties,
			OrderByField[] orderBy, int action,
			int permissionFlags, String AccManPassportID, List<String> appPerms)
			throws CMCacheException, CMCacheAccessDenied, CMException {
		// startObjects holds the collected data-source ids, and numStartObjects gives how many
		// entries of that array are used.
		super(startObjects, numStartObjects, store, query, properties, orderBy, action,
				permissionFlags, AccManPassportID, appPerms);
	}

	@Override
	protected CMCacheQueryInstance executeCacheQuery(CMCache cache,
			ICMStorePath query, int action, String accManPassportID,
			List<String> passToCachePerms) throws CMException {
        // The cache runs this fixed path string from the start objects, and the query argument is
        // not passed on. The lock usage comes from CMDbStoreLockUtil for the given action.
        String sPath = new String("/1:*:*/F19(L7:GoSales)");	        
        ICacheAccessMan accMan = cache.newAccessMan(accManPassportID);
        accMan.setPermissions(passToCachePerms); 
		return cache
				.executeQuery( start_objects, numStartObjects, sPath, action,
						CMDbStoreLockUtil.getLockUsageFromAction(action),
						false, accMan);
	}
	
}
