/*
 * Results for the by-name form of dataSourceSignon. There are no start objects, so the query runs
 * from the path itself under an access manager built from the caller's passport.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.List;

public class DataSourceSignonByNameResults extends
		DataSourceSignonQueryResults {

	public DataSourceSignonByNameResults( CMDbStore store, ICMStorePath query, CMProperty[] properties,
			OrderByField[] orderBy, int action,
			int permissionFlags, String AccManPassportID, List<String> appPerms)
			throws CMCacheException, CMCacheAccessDenied, CMException {
		// A null start-object array and a count of 0 mark this as a query with no starting set.
		super(null, 0, store, query, properties, orderBy, action,
				permissionFlags, AccManPassportID, appPerms);
	}

	@Override
	protected CMCacheQueryInstance executeCacheQuery(CMCache cache,
			ICMStorePath query, int action, String accManPassportID,
			List<String> passToCachePerms) throws CMException {
		// A new access manager is built for each call, and the permissions are set before the
		// query runs, so the cache checks them while it evaluates the path.
		ICacheAccessMan accMan = cache.newAccessMan(accManPassportID);
        
    	accMan.setPermissions(passToCachePerms);
		return cache
				.executeQuery( query, action, accMan);
	}

}
