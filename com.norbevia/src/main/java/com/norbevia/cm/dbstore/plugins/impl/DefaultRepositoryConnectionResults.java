/*
 * Runs a repository-connection lookup through the cache and checks that the name resolves to one
 * connection. The cache query runs under a temporary tenant filter for administrators and
 * tenant-bounded users, and the previous filter is restored afterwards. The returned class and
 * object IDs are then scanned: connections and public signons are recorded by index, a single
 * tenant connection leads to trimPublicObjects on the result, and more than one candidate at the
 * same level raises a cmAmbiguousRepositoryConnection CMException before the base class processes
 * the results.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.multitenancy.ReadTenantFilter;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.List;

public class DefaultRepositoryConnectionResults extends DataSourceSignonQueryResults {
		
	public DefaultRepositoryConnectionResults(CMDbStore store, ICMStorePath query, CMProperty[] properties, OrderByField[] orderBy, 
			int action, int permissionFlags, String accManPassportID, List<String> appPerms) {
		super(null, 0, store, query, properties, orderBy, action, permissionFlags, accManPassportID, appPerms);
	}

	@Override
	protected CMCacheQueryInstance executeCacheQuery(CMCache cache, ICMStorePath query, int action,
			String accManPassportID, List<String> passToCachePerms) throws CMException {

		ReadTenantFilter previousFilter = ctx.getReadTenantFilter();
		boolean isCurrentUserAdmin = ctx.getCurrentUserIsAdministrator();
		boolean isCurrentUserBounded = ctx.hasReadTenantFilter();	
		
		// For administrators and users with a read-tenant filter, the query uses a fixed list of
		// tenant 0, which selectConnections treats as public, and the user's own tenant; other
		// users keep their filter unchanged.
		if( isCurrentUserAdmin || isCurrentUserBounded )
		{
			int tenantID = ctx.getCurrentUserTenantId();
			ctx.setReadTenantFilter(new ReadTenantFilter.FixedListTenantFilter( 0, tenantID ) );
		}		
		
		CMCacheQueryInstance result = null;		
		try {
		// A fresh access manager is created for each query, keyed by the caller's passport and
		// given the permissions to pass to the cache.
		ICacheAccessMan accMan = cache.newAccessMan(accManPassportID);
		accMan.setPermissions(passToCachePerms);
		result = cache.executeQuery(query, action, accMan);		
		
		} finally {
		// Restored in a finally block, so also when executeQuery throws.
		if( isCurrentUserAdmin || isCurrentUserBounded )
			ctx.setReadTenantFilter(previousFilter);
		}
		
		return result;
	}

	@Override
	protected void processResultObjects(CMCacheQueryInstance cacheQueryResult) throws CMException {
		// classIds and cmIds are parallel arrays: index i in each describes the same result
		// object.
		int[] classIds = cacheQueryResult.resultClassIds();
		int[] cmIds = cacheQueryResult.resultObjects();
		
		// Null class IDs skip all the ambiguity checks, and the result goes straight to base
		// processing.
		if (classIds != null) {
			// select connections  
			RepositoryConnectionIndexes repositoryConnectionIndexes = 
					selectConnections(classIds, cmIds);
			
			// Exactly one tenant connection is accepted and the public objects are trimmed; two
			// tenant connections, or with none, two public connections, are ambiguous.
			if (repositoryConnectionIndexes.hasUniqueTenantIndex()) {
				repositoryConnectionIndexes.trimPublicObjects(cacheQueryResult);
			}
			else if (repositoryConnectionIndexes.hasMultipleTenantIndexes()) {
				throw createAmbuiguityException(repositoryConnectionIndexes
						.getDataSourceName(cmIds));
			}
			else {
				if(repositoryConnectionIndexes.hasMultiplePublicIndexes()){
					throw createAmbuiguityException(repositoryConnectionIndexes
							.getDataSourceName(cmIds));
				}
			}
		}
			
		super.processResultObjects(cacheQueryResult);
	}
	
	CMException createAmbuiguityException(String dataSourceName) {
        return new CMException("cmAmbiguousRepositoryConnection", 
        		new CMException.Parm("DATASOURCE_NAME", dataSourceName));
	}
	
	RepositoryConnectionIndexes selectConnections(int[] classIds, int[] cmIds) {
		// Records positions in the arrays rather than object IDs.
		RepositoryConnectionIndexes repositoryConnectionIndexes = new RepositoryConnectionIndexes(store_);
		for (int classIdx = 0; classIdx < classIds.length; classIdx++)
		{
			if (CMObjectClass.DATASOURCECONNECTION.getID() == classIds[classIdx])
			{
				// Tenant ID 0 marks a public connection; any other value marks a tenant-owned one.
				int connectionTenantId = store_.getCache().CMCacheGetTenantID(cmIds[classIdx]);
				
				if (connectionTenantId == 0) {
					repositoryConnectionIndexes.addPublicConnection(classIdx);	
				}
				else {
					repositoryConnectionIndexes.addTenantConnection(classIdx);
					// Stopping at the second tenant connection is enough, because
					// processResultObjects then throws the ambiguity error whatever the remaining
					// entries are.
					if (repositoryConnectionIndexes.hasMultipleTenantIndexes())
						break;
				}
			}
			else if (CMObjectClass.DATASOURCESIGNON.getID() == classIds[classIdx])
			{
				// save a public signon
				int connectionTenantId = store_
						.getCache().CMCacheGetTenantID(cmIds[classIdx]);
				// Only public signons are recorded, and tenant-owned signons are passed over; e.g.
				// classes [connection tenant 0, connection tenant 4, signon tenant 0] record
				// public connection 0, tenant connection 1 and public signon 2.
				if (connectionTenantId == 0)
					repositoryConnectionIndexes.addPublicSignon(classIdx);	
			}
		}
		return repositoryConnectionIndexes;
	}

}
