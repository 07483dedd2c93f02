package com.norbevia.cm.util;

import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

/**
 * This class is intended to be a place for generic query construction or for queries 
 * that can be used from many places.
 *
 */
public class CMQueryUtils implements ICMQueryUtils {
    public static int getChildCountForTenantId(CMStore store,
                                               String containerSearchPath,
                                               CMObjectClass childObjectClass,
                                               String tenantId)
             throws CMStoreParseException, CMException {
        // A null tenant is matched as an empty tenant id, not left unfiltered.
        if( tenantId == null ) { tenantId = ""; }
        // build the query - it filters on tenant id
        StringBuilder builder = new StringBuilder();
        builder.append(containerSearchPath).append("/").append(childObjectClass.getName());
        builder.append("[@").append(CMProperty.TENANTID.getName()).append("=\'")
                             .append(CMStoreXPath.attributeEncodeString(tenantId)).append("\']");
        return getCount(store, CMStoreXPath.parse(builder.toString()));
    }

    public static int getChildCount(CMStore store,
                                    String containerSearchPath,
                                    CMObjectClass childObjectClass)
             throws CMStoreParseException, CMException {
        StringBuilder builder = new StringBuilder();
        builder.append(containerSearchPath).append("/").append(childObjectClass.getName());
        return getCount(store, CMStoreXPath.parse(builder.toString()));
    }

    public static Object getProp(CMStore store, CMStorePath targetPath, CMProperty prop) throws CMException {
        // This defaults the required permissions to 1.
        return getProp(store, targetPath, prop, 1);
    }
    
    public static Object getProp(CMStore store, CMStorePath targetPath, CMProperty prop, int requiredPermissions) throws CMException {
        Object obj = null;
        CMStoreQueryResults results = null;
        
        try {
            CMProperty[] props = {prop};
            results = store.executeQuery(targetPath, props, null, 0,
                                         requiredPermissions, null);
            // Only the first row is read. With no match the result is null, which cannot be told
            // apart from a null property value.
            if (results.next()) {
                obj = results.getValue(0);
            }
        } finally {
            safeQueryResultsRelease(results);
        }
        return obj;
    }

    public static int getCount(CMStore store, CMStorePath targetPath) throws CMException {
        int size = 0;
        CMStoreQueryResults results = null;

        try {
            // All matching rows are walked to count them, so the cost grows with the number of
            // children.
            results = store.executeQuery(targetPath, null, null, 0,
                                         CMStore.PERM_ADMINQUERY, null);
            while (results.next()) {
                size++;
            }
        } finally {
            safeQueryResultsRelease(results);
        }

        return size;
    }

    public static CMStorePath getParentSearchPath(CMStore store, CMStorePath targetPath) throws CMException {
        boolean pathFound = true;
        CMStoreQueryResults results = null;
        try {        
            results = store.executeQuery(targetPath, null, null, 0,
                                         CMStore.PERM_ADMINQUERY, null);
            // The query is retried with option 9 when option 0 returns nothing, before falling
            // back to the path itself.
            if (!results.next()) {
                // no entries, retry the query with the other mode
                results.release();
                // The variable is cleared first so that, if the retry throws, the finally block
                // does not release the same results twice.
                results = null;
                results = store.executeQuery(targetPath, null, null, CMStore.OP_DEPLOYMENTQUERY,
                                             CMStore.PERM_ADMINQUERY, null);
                if (!results.next()) {
                    pathFound = false; 
                }
            }
            if (pathFound) {
                String path = results.getParentSearchPath();
                return CMStoreXPath.parse(path);
            }
        } finally {
            // Clean up the query results
            safeQueryResultsRelease(results);
        }
        // no results, get parent path from the target path
    	CMStorePath pathParent = targetPath.getParent();  	

		// A path with no parent step cannot be resolved any further, so this throws instead of
		// returning null.
		if ( null == pathParent ) {
			throw new CMException("cmNoParent", new CMException.Parm("Path", targetPath.toString()));
		}

		return pathParent;
    }

    /**
     * This method hides away the release of resources that are held by a query.  Any
     * error during the release is ignored.
     * @param queryResults the query results to release; may be null
     */
    public static final void safeQueryResultsRelease(CMStoreQueryResults queryResults) {
		try {
			if (queryResults != null) {
				// Exceptions from release are swallowed so that cleanup in finally blocks never
				// hides the original failure.
				queryResults.release();
			}
		} catch (Throwable t) {
			// ignore
		}
    }
    
    /**
     * This method hides away the release of locks held by the context store that 
     * will be done implicitly as part of this operation.  It can dramatically reduce
     * the size of a try/catch block for the caller.
     * 
     * @param context The <code>CMExecutionContext</code> that holds the <code>CMStore</code> that
     * holds the locks.
     */
    public static final void safeReleaseLocks( CMExecutionContext context ) {
    	try { 
    		// A null context or store also ends up in the ignored Throwable.
    		context.getStore().getLockManager().releaseLocks();
    	} catch ( Throwable t ) {/* ignore */}
    }
    
    /**
     * This returns the actual path to the object in the store.
     *
     * @param store An open store that is searched.
     * @param stargetPath The original path of the object.
     * @return The actual path of the object.  Or, if an object can not be determined or
     * if anything goes wrong, the original path is returned.
     */

    public static String getPath( CMStore store, String stargetPath ) {
        if( stargetPath == null ) { return null; }
        try {
            CMStorePath targetPath = CMStoreXPath.parse( stargetPath );
            return getPath( store, targetPath );
        } catch ( CMException cme )  {
        }
        return stargetPath;
    }

    /**
     * This returns the actual path to the object in the store.
     *
     * @param store An open store that is searched.
     * @param targetPath The original path of the object.
     * @return The actual path of the object.  Or, if an object can not be determined or
     * if anything goes wrong, the original path is returned.
     */
    public static String getPath( CMStore store, ICMStorePath targetPath ) {
    	if( targetPath == null ) {
    		return null;
    	}

    	String path = null;
    	String originalPath = targetPath.getOriginalPath();
    	String madePath = null;

    	CMStoreQueryResults results = null;

    	try {
    		boolean found = false;
    		// Trailing steps are removed one at a time until a prefix of the path resolves. The
    		// removed names are kept to rebuild the tail.
    		while( !found && targetPath.size() > 0 ) {
    			results = store.executeQuery( targetPath,
    					null,
    					null,
    					CMStore.OP_DEPLOYMENTQUERY,
    					CMStore.PERM_READ,
    					null );

    			if( results.next() ) {
    				path = results.getPath();
    				found = true;
    			} else {
    				results.release();
    				results = null;
    				// Index -1 addresses the last step. Example: if /a/b/c does not resolve but
    				// /a/b does, madePath is "/c" and the result is the resolved path of /a/b
    				// followed by "/c".
    				String lastName = targetPath.getPathNameForNode( -1 );
    				if( lastName == null ) {
    					// This exception only escapes to the catch below, which returns the
    					// original path.
    					throw new CMException( "useTheOriginalPath" );
    				}
    				lastName = "/" + lastName;

    				if( madePath == null  ) {
    					madePath = lastName;
    				} else {
    					// Names are prepended because steps are removed from the end backwards.
    					madePath = lastName + madePath;
    				}

    				targetPath = targetPath.removeStep( -1 );
    			}
    		}
    		if( madePath != null ) {
    			if( path == null ) {
    				// If no prefix resolved, the result is just the rebuilt names.
    				path = madePath;
    			} else {
    				path += madePath;
    			}
    		} else if( path == null ) {
    			path = originalPath;
    		}

    	} catch( Exception e ) {
    		path = originalPath;
    	} finally{
    		if( results != null ){
    			// If the loop ends on a match, the last results are still open and are released
    			// here.
    			results.release();
    		}
    	}

    	return path;
    }

    public static String createSlashPath( CMStore store, String stargetPath ) {
        if( stargetPath == null ) { return null; }
        try {
            CMStorePath targetPath = CMStoreXPath.parse(stargetPath);
            return createSlashPath(store, targetPath);
        } catch (Exception e) {
        }
        // Null here means the path could not be parsed or the slash form could not be built.
        return null;
    }

    /*
     *  Create a legacy formatted string as a path
     */
    public static String createSlashPath(CMStore store,
                                            CMStorePath targetPath) {
        if( targetPath == null ) { return null; }
        StringBuffer madePath = new StringBuffer();
        CMStoreQueryResults results = null;
        try {
            // query for the ancestors of the target object
            CMProperty[] props = {CMProperty.ANCESTORS};
            results = store.executeQuery( targetPath,
                                          props,
                                          null,
                                          CMStore.OP_QUERY,
                                          CMStore.PERM_READ,
                                          null );
            if (!results.next()) {
                // object not found; the caller can fall back to the original path
                return null;
            }
            CMAncestors ancestors = null;
            ancestors = ( CMAncestors )results.getValue( 0 );
            if ( ancestors == null ) {
                // no ancestors available
                return null;
            }
            // Each ancestor becomes a /class[@name='...'] step, and the object's own step is
            // appended last.
            for (int i = 0; i < ancestors.getSize(); i++) {
                madePath.append('/');
                madePath.append(ancestors.getObjectClass(i));
                madePath.append("[@");
                madePath.append(CMProperty.NAME.getName());
                madePath.append("=");
                madePath.append(CMStoreXPath.attributeQuoteString(ancestors.getName(i)));
                madePath.append("]");
            }
            // now add the name of the last entry
            madePath.append('/');
            madePath.append(results.getObjectClass().getName());
            madePath.append("[@");
            madePath.append(CMProperty.NAME.getName());
            madePath.append("=");
            madePath.append(CMStoreXPath.attributeQuoteString(results.getName()));
            madePath.append("]");
            return madePath.toString();
        } catch (Exception e) {
        } finally {
            if (results != null){
                safeQueryResultsRelease(results);
            }
        }
        return null;        
    }

	@Override
	public Object getObjectProp(CMStore store, CMStorePath targetPath, CMProperty prop, int requiredPermissions)
			throws CMException {
		return getProp(store, targetPath, prop, requiredPermissions);
	}
}
