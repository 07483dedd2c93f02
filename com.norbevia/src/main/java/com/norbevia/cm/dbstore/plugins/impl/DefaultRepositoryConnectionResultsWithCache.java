/*
 * Adds an LRU cache of fetched objects to the repository-connection results. A cache reader is
 * first requested using a validator per result ID, built from its internal store ID and version
 * number. On a hit those objects are used; otherwise the base fetch runs and, when some requested
 * properties are cacheable, its results are wrapped in a cache writer. Cached and written-through
 * results are wrapped in a consumers filter unless the query is an admin query, and
 * computeLastStep adds CONSUMERS to the requested properties.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheObjects;
import com.norbevia.cm.dbstore.CMDbStoreObjects;
import com.norbevia.cm.dbstore.caching.LRUStoreObjectCache;
import com.norbevia.cm.dbstore.caching.ResultsFilterByConsumers;
import com.norbevia.cm.dbstore.caching.StoreObject;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultRepositoryConnectionResultsWithCache extends DefaultRepositoryConnectionResults {

	/**
	 * Supplied by the creator; DefaultRepositoryConnection passes its instance-wide cache, so
	 * entries outlive this results object.
	 */
	private LRUStoreObjectCache lruCache;
	
	public DefaultRepositoryConnectionResultsWithCache(
			CMDbStore store, ICMStorePath query, CMProperty[] properties, int action, int permissionFlags, 
			String accManPassportID,	List<String> appPerms, LRUStoreObjectCache lruCache) {
		// No orderBy is accepted, which matches DefaultRepositoryConnection sending ordered
		// queries to the uncached results.
		super(store, query, properties, null, action, permissionFlags, accManPassportID, appPerms);
		this.lruCache = lruCache;
	}
	
	@Override
	protected CMStorePathStep computeLastStep() {
		// Done before super.computeLastStep runs, so it sees the updated properties and flag;
		// clearing the flag makes this a one-time change, and indexOf prevents a duplicate
		// CONSUMERS entry.
		if (useConsumersDbFilter) {
			if (properties.indexOf(CMProperty.CONSUMERS) == -1) {
				properties.append(CMProperty.CONSUMERS);
			}
			useConsumersDbFilter = false;
		}
		return super.computeLastStep();
	}
	
    @Override
    protected CMDbStoreObjects getObjectsResult(CMCacheQueryInstance cacheQuery, ArrayList<String> otherPermissions,
            int queryOpts, boolean mightSelectBurstOutput) throws CMException {
    	CMDbStoreObjects results = getCachedResults(cacheQuery);
    	// A null reader means a miss, so the base fetch runs and its rows are fed through a cache
    	// writer.
    	if (results == null) {
    		results = super.getObjectsResult(cacheQuery, otherPermissions, queryOpts, mightSelectBurstOutput);
    		results = wrapResultsInCacheWriter(results);
    	}
    	return results;
    }
	
	private CMDbStoreObjects getCachedResults(CMCacheQueryInstance cacheQuery) throws CMException {
		CMDbStoreObjects source = new CMDbStoreCacheObjects(store_, properties.getArray(), cacheQuery);
		int[] cmids = cacheQuery.resultObjects();
		// The validators capture each result object's current internal store ID and version, and
		// the cache reader receives them along with the requested properties.
		Set<StoreObject> validators = getValidators(cmids);
		CMDbStoreObjects cachedObjects = lruCache.getCacheReader(source, validators, properties.getArray());
		if (cachedObjects != null) {
			cachedObjects = wrapResultsInConsumersFilter(cachedObjects);
		}
		return cachedObjects;
	}
	
	private CMDbStoreObjects wrapResultsInCacheWriter(CMDbStoreObjects results) {
		Set<ICMProperty> cacheableProps = lruCache.getCacheableProps(properties.getArray());
		// When getCacheableProps returns null, the base results are returned as they are, with no
		// writer and no consumers filter.
		if (cacheableProps != null) {
			results = lruCache.getCacheWriter(results, properties.getArray(), cacheableProps);
			results = wrapResultsInConsumersFilter(results);
		}
		return results;
	}
	
	private CMDbStoreObjects wrapResultsInConsumersFilter(CMDbStoreObjects results) {
		// Admin queries get the results without the consumers filter.
		if (!isAdminQuery()) { // NOTE: isAdminQuery is inherited from the base impl 
			results = new ResultsFilterByConsumers(results);
		}
		return results;
	}

	private Set<StoreObject> getValidators(int[] cmids) {
		Set<StoreObject> validators = new HashSet<StoreObject>();
		for (int cmid : cmids) {
			StoreObject validator = getValidator(cmid);
			validators.add(validator);
		}
		return validators;
	}
	
	private StoreObject getValidator(int cmid) {
		CMCache cmCache = store_.getCache();
		InternalStoreId storeID = cmCache.getInternalStoreId(cmid);
		StoreObject validator;			
		// An ID with no internal store ID maps to StoreObject.NULL instead of a versioned
		// validator.
		if ( storeID != null) {
			int version = cmCache.getVersionNumber(cmid);
			validator = new StoreObject(storeID, version);
		} else {
			validator = StoreObject.NULL;
		}
		return validator;
	}
	
}
