/*
 * Provides the defaultRepositoryConnection function, which looks up a connection by name through
 * the DataSourceSignon base and rejects the path form. Name lookups can use an LRU cache sized by
 * the REPOSITORYCONNECTIONCACHESIZE advanced setting. The instance registers itself as a settings
 * observer when constructed, so the cache is resized whenever that setting changes.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.caching.LRUStoreObjectCache;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AdvancedSettingsObserver;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMIntList;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultRepositoryConnection extends DataSourceSignon implements AdvancedSettingsObserver {
	
	private final static Log log = LogFactory.getLog(DefaultRepositoryConnection.class);
	
	/**
	 * One cache is shared by every lookup on this instance; its capacity is read once here and
	 * afterwards changed only by updateSettings.
	 */
	LRUStoreObjectCache lruCache = new LRUStoreObjectCache(getCacheCapacity());
	
	public DefaultRepositoryConnection(CMStoreMetadata metadata) {
		super(metadata);
		AdvancedSettings.addObserver(this);
	}
	
	@Override
	protected DataSourceSignonQueryResults getByNameQueryResults(ICMStorePath subpath, CMProperty[] properties, OrderByField[] orderBy,
			int operation, int permissions, List<String> extraPermission, CMDbStore store) throws CMCacheException, CMException {
		// A capacity of zero or less turns caching off for this call, even though the cache object
		// itself still exists.
		LRUStoreObjectCache resultsLRUCache = getCacheCapacity() > 0? lruCache : null;
		String passportId = CMExecutionContext.get().getAccManPassportID();
		DefaultRepositoryConnectionResults results;
		// The cached variant takes no orderBy, so any ordered query goes through the plain results
		// instead.
		if (resultsLRUCache != null && orderBy == null) {
			log.debug("caching is enabled");
			results = new DefaultRepositoryConnectionResultsWithCache(store, subpath, properties, operation, 
					permissions, passportId, extraPermission, resultsLRUCache);
		} else {		
			results = new DefaultRepositoryConnectionResults(store, subpath, properties, orderBy, 
					operation, permissions, passportId, extraPermission);
		}
		return results;
	}

	@Override
	protected DataSourceSignonQueryResults getByPathQueryResults(ICMStorePath newPath, CMProperty[] properties, OrderByField[] orderBy, int operation,
			int permissions, List<String> extraPermission, CMDbStore store, int numSteps, CMIntList start_objects) throws CMCacheException, CMException {
		// Any defaultRepositoryConnection call with a path argument fails here with an unchecked
		// exception.
		throw new UnsupportedOperationException("defaultRepositoryConnection(<path>) not supported");
	}

	@Override
	public int[] getArgTypes() {
		return new int[] { 5 /*name*/ };
	}

	@Override
	public int getId() {
		return 36;
	}

	@Override
	public String getName() {
		return "defaultRepositoryConnection";
	}
	
	/**
	 * The setting is read on every call, so the check in getByNameQueryResults follows its current
	 * value.
	 */
	private int getCacheCapacity() {
		return AdvancedSettings.REPOSITORYCONNECTIONCACHESIZE.intValue();
	} 
	
	// Method from AdvancedSettingsObserver
	@Override
	public void updateSettings() {
		int newCapacity = getCacheCapacity();
		int oldCapacity = lruCache.getCapacity();
		// Resizes only when the value differs, so notifications about other settings leave the
		// cache untouched.
		if (oldCapacity != newCapacity) {
			lruCache.setCapacity(newCapacity);
		}
	}	
}
