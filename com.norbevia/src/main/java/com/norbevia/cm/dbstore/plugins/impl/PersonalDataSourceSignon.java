package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMIntList;

import java.util.List;

/**
 * Queries for personalDataSourceSignon by name are implemented in
 * this class; queries by path are not supported.
 *
 */
public class PersonalDataSourceSignon extends DataSourceSignon {
	
	/**
	 * Create a new PersonalDataSourceSignon object.
	 * 
	 * @param metadata
	 */
	public PersonalDataSourceSignon(CMStoreMetadata metadata) {
		// The name and path dispatch is left to DataSourceSignon, and only the two result
		// factories are overridden here.
		super(metadata);
	}
	
	protected DataSourceSignonQueryResults getByNameQueryResults(ICMStorePath path, CMProperty[] properties,
			OrderByField[] orderBy, int operation, int permissions, List<String> extraPermission, CMDbStore dbStore)
			throws CMCacheException, CMException {
		// The passport is read from the current execution context, so the results depend on who
		// calls.
		return new PersonalDataSourceSignonByNameResults(
				dbStore, path, properties, orderBy, operation, permissions,
				CMExecutionContext.get().getAccManPassportID(),
				extraPermission);
	}

	@Override
	protected DataSourceSignonQueryResults getByPathQueryResults(ICMStorePath path, CMProperty[] properties,
			OrderByField[] orderBy, int operation, int permissions, List<String> extraPermission, CMDbStore dbStore,
			int numObjects, CMIntList start_objects) throws CMCacheException, CMException {
		// This is thrown unchecked, so any by-path request fails instead of returning an empty
		// result.
		throw new UnsupportedOperationException("personalDataSourceSignon(<path>) unsupported");
	}

	/**
	 * Get the argument types for this function.
	 * 
	 * @return int[] containing an entry for each function argument.
	 */
	public int[] getArgTypes() {
		return new int[] { 5 };
	}
	
	/**
	 * Return the ID of this Function.
	 * 
	 * @return int containing the function ID.
	 */
	public int getId() {
		return 32;
	}
	
	/**
	 * Return the name of this function.
	 * 
	 * @return String containing the name of this Function.
	 */
	public String getName() {
		return "personalDataSourceSignon";
	}
}
