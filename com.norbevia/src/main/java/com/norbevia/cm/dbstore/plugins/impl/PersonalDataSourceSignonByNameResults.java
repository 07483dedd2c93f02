/*
 * Runs a signon query against the cache and filters it so that data source credential objects are
 * returned only when their connection name matches a data source connection in the same result.
 * executeCacheQuery collects the names of the connection objects first. It then makes sure the
 * connection-name property is fetched and keeps its column index. next() uses that set and that
 * index to skip credentials that don't match. When the context has the personal-credential
 * capability, computeLastStep also limits credentials to the data source named by the step's first
 * predicate function.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.HashSet;
import java.util.List;

public class PersonalDataSourceSignonByNameResults extends DataSourceSignonQueryResults
{

	/**
	 * Names of connection objects found in the query result; filled by gatherConnectionNames and
	 * read by skipObject.
	 */
	private HashSet<String> connectionNames = new HashSet<String>();
	/**
	 * Column of the connection-name property in each row; stays -1 until executeCacheQuery has
	 * succeeded.
	 */
	private int idxDataSourceConnectionName = -1;
	
	public PersonalDataSourceSignonByNameResults(CMDbStore store, ICMStorePath query, CMProperty[] properties, OrderByField[] orderBy, int action, int permissionFlags, String AccManPassportID, List<String> appPerms)
	{
        super(null, 0, store, query, properties, orderBy, action, permissionFlags, AccManPassportID, appPerms);
    }
	
	@Override
	protected CMCacheQueryInstance executeCacheQuery(CMCache cache, ICMStorePath query, int action, String accManPassportID, List<String> passToCachePerms) throws CMException
	{
		// The access manager carries the caller's passport and permissions, so the cache applies
		// them while it evaluates the query.
		ICacheAccessMan accMan = cache.newAccessMan(accManPassportID);
		accMan.setPermissions(passToCachePerms);

		CMCacheQueryInstance results = null;
		// The flag makes the finally block release the query instance only when a later step
		// throws; on success the caller owns the results.
		boolean success = false;
		try{
			results = cache.executeQuery(query, action, accMan);
			gatherConnectionNames(results);
			// Done after gathering names; skipObject reads each credential's connection name
			// through this index.
			idxDataSourceConnectionName = addMandatoryProperty(CMProperty.DATASOURCECONNECTIONNAME);
			success = true;
		} finally {
			if(!success && results != null)
				results.release();
		}
	
		return results;
	}
	
	private int addMandatoryProperty(CMProperty prop)
	{	
		// Reuses the caller's column when the property was already requested, so it is never
		// fetched twice; otherwise it appends it and returns the new index.
		int index = findProperty(prop);
		if(index == -1)
			index = appendProperty(prop);
		
		return index;
	}
	
	private void gatherConnectionNames(CMCacheQueryInstance results) throws CMCacheException, CMException
	{
		int[] classIds = results.resultClassIds();

    	int[] preferredLocales = CMDbStoreCacheUtil.getCacheSearchLocales();

		for(int i=0; i<classIds.length; i++)
		{
			// Only connection objects add names, and duplicate names collapse in the set.
			if(classIds[i] == CMObjectClass.DATASOURCECONNECTION.getID())
				connectionNames.add(results.objectName(i, preferredLocales));
		}
		
	}
	
	@Override
	public boolean next() throws CMException
	{
    	boolean hasNext = super.next();
    	// Keeps advancing past skipped rows and returns false only when the underlying results run
    	// out.
    	while(hasNext && skipObject())
    		hasNext = super.next();
    	
    	return hasNext;
	}
	
	private boolean skipObject() throws CMException
	{
		boolean skip = false;
		int skipClassId = CMObjectClass.DATASOURCECREDENTIAL.getID();
		
		// Only credentials can be skipped. Example: if the result holds connections "A" and "B", a
		// credential whose connection name is "C" or null is dropped.
		if(getObjectClass().getID() == skipClassId)
		{
			Object value = getValue(idxDataSourceConnectionName);
			if(value == null)
				skip = true;
			else
			{
				if(!connectionNames.contains(value.toString()))
					skip = true;
			}
		}
		return skip;
	}
	
	@Override
	protected CMStorePathStep computeLastStep()
	{
		CMStorePathStep lastStep = super.computeLastStep();
		
		if(ctx.hasCapability("canUsePersonalDataSourceCredentials"))
		{
			String dataSourceName = getDataSourceName(lastStep);
			// Quoting the name keeps quote characters inside it from breaking the predicate text.
			String escapedDataSourceName = CMStoreXPath.attributeQuoteString(dataSourceName); //escape
			
			// Lets every non-credential object through, and keeps a credential only when its
			// dataSourceName equals the quoted name.
			String predicateStrPre = "@objectClass != 'dataSourceCredential' or @dataSourceName = ";
			String predicateStr = predicateStrPre + escapedDataSourceName;
			
			lastStep.appendPredicate(predicateStr);			
		}
		
		return lastStep;
	}
	
	private String getDataSourceName(CMStorePathStep step)
	{
		// Expects the step's first predicate to be a function call with a string first argument;
		// any other predicate type raises ClassCastException.
		CMStorePathPredicateFunction predFunc = (CMStorePathPredicateFunction)step.Predicates.get(0);
		return predFunc.getStringArgument(0);
	}
}
