/*
 * Path function that lets a fully trusted service run a search path, given as the function's one
 * string argument, directly against the cache. execute checks the trust of the service in the
 * current execution context, reads the literal with getSearchPath, parses it into a CMStoreXPath
 * and returns cache query results marked as CAM-internal. Cache errors are turned into store
 * exceptions.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheQueryResults;
import com.norbevia.cm.dbstore.CMDbStoreSecurityUtil;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateStringLiteral;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.trustedServices.trustedService;

public class CamInternal extends NodeSetFunctionBaseImpl {
	public CamInternal(CMStoreMetadata storeMetaData) {
		super(storeMetaData);
	}

	// args[0] - the search path to execute

	@Override
	public CMStoreQueryResults execute(com.norbevia.cm.store.CMStore store,
			com.norbevia.cm.store.path.CMStorePathStep firstStep,
			com.norbevia.cm.store.path.ICMStorePath context,
			com.norbevia.cm.properties.CMProperty[] properties,
			com.norbevia.cm.server.OrderByField[] orderBy, int operation,
			int permissions, java.util.List<String> extraPermission,
			int skipObjects, int maxObjects) throws CMException {
		// The caller's trusted service comes from the current execution context. A null service,
		// or one that is not fully trusted, goes to the else branch and throws
		// cmRequestNotTrusted, so no query runs.
		trustedService currService = CMExecutionContext.get()
				.getTrustedService();
		
		if (currService != null && currService.getFullyTrusted())
		{
			CMDbStore dbStore = (CMDbStore) store;
			
			String searchPath = getSearchPath(firstStep);
			
			// Create a query from the search path and hand it over to the cache
			try{
				// The literal is parsed as it stands, without the context path. If the step had no
				// argument, searchPath is null here.
				CMStoreXPath query = new CMStoreXPath(searchPath);

				CMDbStoreCacheQueryResults dbStoreCacheQueryResults = 
						new CMDbStoreCacheQueryResults(dbStore, query, properties, orderBy,
								operation, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission );
				
				dbStoreCacheQueryResults.setIsCAMInternal(true);
				return dbStoreCacheQueryResults;

			} catch (CMCacheAccessDenied e) { 
				// An access-denied error from the cache is passed to the security utility for
				// conversion. If that call returns normally, control falls through to the final
				// return null.
				CMDbStoreSecurityUtil.convertAccessDeniedException( dbStore.getCache(), e );
			} catch (CMCacheException e){
				// Any other cache failure is wrapped as an unexpected store error with the key
				// cmStoreUnexpected.
				throw new CMStoreUnexpected(e, "cmStoreUnexpected");
			}
			
		}
		else
			throw new CMException("cmRequestNotTrusted");
		return null;
	}

	/**
	 * Gets the search path from the predicates of the step
	 */
	private String getSearchPath(CMStorePathStep firstStep) {
    	String searchPath = null;
        // Only the first predicate of the step is read, and it is cast to a function call. The
        // first expression of its first argument is cast to a string literal, so any other shape
        // fails on the cast. With no arguments the method returns null.
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get( 0 );
        if ( parsedFunc.args.size() > 0 )
        {
            // Cache query function only has one arg
            CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)parsedFunc.args.get( 0 );
            CMStorePredicateStringLiteral camidLiteral = (CMStorePredicateStringLiteral)arg.PredicateExpressions.get( 0 );
            searchPath = camidLiteral.literal;
        }
		return searchPath;
	}

	@Override
	public int[] getArgTypes() {
		int[] argTypes = new int[1];
		// One argument with type code 5, the same code that the CAMID function declares.
		argTypes[0] = 5;
		return argTypes;
	}

	@Override
	public int getId() {
		return 33;
	}

	@Override
	public String getName() {
		return CMConstants.FUNC_CAMINTERNAL_DEF.getName();
	}

}
