package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreSecurityUtil;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.List;

/**
 * Path function dataSourceSignon. With no path argument it runs a by-name query; with a path under
 * the Norbevia namespace it runs a by-path query over the data sources found there.
 */
public class DataSourceSignon
    extends NodeSetFunctionBaseImpl
{
    
    
    public DataSourceSignon(CMStoreMetadata storeMetaData)
    {
        super(storeMetaData);
    }

    @Override
    public CMStoreQueryResults execute (
        CMStore store, 
        CMStorePathStep firstStep, 
        ICMStorePath path,
        CMProperty[] properties,
        OrderByField[] orderBy, 
        int operation, 
        int permissions, 
        List<String> extraPermission, 
        int skipObjects,
        int maxObjects) 
        throws CMException
    {
        CMDbStore dbStore = (CMDbStore) store;

    	try {
    		//	see what is the context and execute the appropriate query
        	CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction) firstStep.Predicates.get( 0 );
        	
    		//		if 0 params then do byname query
            // Internal query function only has one arg
            CMStorePath newContext = null;
            if ( parsedFunc.args.size() > 0 )
            {
                Object arg = parsedFunc.args.get( 0 );
                // Only an argument whose class is exactly CMStoreXPath counts; subclasses and
                // other argument types fall to the by-name query.
                if ( arg.getClass() == CMStoreXPath.class )
                {
                	newContext = (CMStorePath)arg;
                }
            }        	
        	if (newContext==null)
        	{
        		DataSourceSignonQueryResults results = getByNameQueryResults(path, properties, orderBy, operation,
						permissions, extraPermission, dbStore);
				return results.execute();
			}
			// 		 if 1 path param then 
        	// 			check context and if match then do bypath
            String sCAMQuery = newContext.getCAMQuery();
            // Both quote styles are accepted, because the prefix match is literal text. Any other
            // path gives null.
            if (sCAMQuery.startsWith("CAMID(\":\")") || sCAMQuery.startsWith("CAMID(':')")
            		|| sCAMQuery.startsWith("/directory/*[@objectClass='namespace'][@name=\"cognos\"]/")
            		|| sCAMQuery.startsWith("/directory/*[@objectClass='namespace'][@name='cognos']/") )
            {
            	CMStoreQueryResults queryResults = null;
            	try{
            		// Check if it has data sources; if so, return a DataSourceSignonQueryResults
            		queryResults = dbStore.executeQuery(newContext, properties, orderBy, operation, permissions, extraPermission, skipObjects, maxObjects);
            		// Rows that are not data sources are skipped. If no row is a data source the
            		// result is null, not an empty result.
            		if (queryResults != null && queryResults.next()){
            			int numObjects = 0;

            			// Collect the ids of the data sources returned.
            			CMIntList start_objects = new CMIntList();
            			do
            			{
            				if (queryResults.getObjectClass() == CMObjectClass.DATASOURCE) 
            				{
            					start_objects.add(queryResults.getObjectID());
            					numObjects++;
            				}

            			} while (queryResults.next());

            			if ( numObjects == 0 )
            			{
            				// no data sources returned, so nothing to change
            				return null;
            			}
            			else
            			{
            				DataSourceSignonQueryResults results = getByPathQueryResults(
            						path, properties, orderBy,
									operation, permissions, extraPermission, dbStore,
									numObjects, start_objects);
            				return results.execute();
            			}
            		}else{
            			return null;
            		}
            			
            	}finally
            	{
            		// The inner query is always released, including when the by-path results have
            		// been built from its ids.
            		CMQueryUtils.safeQueryResultsRelease(queryResults);
            	}
            	
            }			
            return null;
    		
    	} catch (CMCacheException e) {
    		throw new CMStoreUnexpected(e, "cmStoreUnexpected");
    	} catch (CMCacheAccessDenied e) {
    		CMDbStoreSecurityUtil.convertAccessDeniedException( dbStore.getCache(), e );
    	} catch (CMException e) {
			// Note that also a cache access exception derives from this, so this
	    	//	  exception handler must go after the Cache handlers
            //    unless we alter cmExecutionEngine to skip its catch handler for
			//    CMCacheAccessDenied exceptions
			throw new CMException(
					e,
					"cmFuncInvocationFailure",
	    			new CMException.Parm[]
		    			{
		    				new CMException.Parm("Function",getName()),    								
		    			});
		}
        return null;
    }

	/**
	 * Protected factories so subclasses can supply other result types.
	 */
	protected DataSourceSignonQueryResults getByPathQueryResults(
			ICMStorePath path, CMProperty[] properties, OrderByField[] orderBy,
			int operation, int permissions, List<String> extraPermission,
			CMDbStore dbStore, int numObjects, CMIntList start_objects)
			throws CMCacheException, CMException {
		return new DataSourceSignonByPathResults(start_objects.toArray(), 
				   numObjects, dbStore, path, 
				   properties, orderBy, operation, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission );
	}

	protected DataSourceSignonQueryResults getByNameQueryResults(
			ICMStorePath path, CMProperty[] properties, OrderByField[] orderBy,
			int operation, int permissions, List<String> extraPermission,
			CMDbStore dbStore) throws CMCacheException, CMException {
		return new DataSourceSignonByNameResults(dbStore, path, 
						properties, orderBy, operation, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission );
	}

    @Override
    public int getId()
    {
        return 19;
    }
    
    @Override
    public String getName()
    {
        return "dataSourceSignon";
    }
    
    @Override
    public int[] getArgTypes()
    {
        int[] argTypes = new int[1];
        // Argument type 7 differs from the type 5 used by the string-literal functions.
        argTypes[0] = 7;
        return argTypes;
    }    
}
