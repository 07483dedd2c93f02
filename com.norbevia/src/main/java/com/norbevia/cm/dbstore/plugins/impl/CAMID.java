package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheQueryResults;
import com.norbevia.cm.dbstore.CMDbStoreSecurityQueryResults;
import com.norbevia.cm.dbstore.CMDbStoreSecurityUtil;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateStringLiteral;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;

import java.util.List;

/**
 * Path function CAMID('...'): routes a CAMID literal either to an account (external) search or to
 * a content store cache query, depending on whether the CAMID is external and on the shape of the
 * rest of the path.
 */
public class CAMID
    extends NodeSetFunctionBaseImpl
{
    /**
     * Carries the arguments of one execute call so the routing checks below can share them.
     */
    private class CAMIDHelper
    {
        private int permissions = -1;
        private ICMStorePath context = null;
        private int operation = -1;
        private String camid = null;
        private CMDbStore dbStore = null;

        public CAMIDHelper ( int permissions, ICMStorePath context, int operation, String camid, CMDbStore dbStore )
        {
            this.permissions = permissions;
            this.context = context;
            this.operation = operation;
            this.camid = camid;
            this.dbStore = dbStore;
        }

        /**
         * True only when the access manager may be called, the path is a plain CAMID step or a
         * CAMID step plus a wildcard query, operation is OP_QUERY and a passport exists. For an OpenID
         * namespace object other than the current user, it is true only while the user is not
         * signed into that namespace.
         */
        public boolean isExternalCAMSearch () throws CMException
        {
            CMExecutionContext ctx = CMExecutionContext.get();
            
            // Avoid doing namespace query, when we know we probably don't need it
            if (    
                    isAllowAccmanCall() && 
                    isExternalCAMSearchPath() && 
                    operation == CMStore.OP_QUERY && 
                    ctx.getAccManPassportID() != null
               )
            {
                // getCurrentUser is compared with the full CAMID, so only an exact match skips the
                // namespace sign-on check.
                if ( CMCAMIDHelper.isOpenIDNamespaceObject(camid) )
                {
                    if ( !camid.equals(ctx.getCurrentUser()) ) 
                    {
                        String nsid = CMCAMIDHelper.getNamespaceIDFromCAMID(camid);
                        return !CMExecutionContext.get().isUserAuthenticatedIntoNamespace(nsid);
                    }
                }
                return true;
            }
            return false;
        }
        
        private boolean isExternalCAMSearchPath () throws CMException
        {         
            // Zero steps, or three or more steps, fall to the last branch and return false.
            int numSteps = context.size();
            
            // Most path expressions that start with CAMID will be of the form
            // CAMID(': ') or CAMID(': ')/someQuery(args), thus either one or two
            // steps, so first and second steps will be checked. Also /CAMID(': ')//object(...)  or
            // /CAMID(': ')//CAMID(': ')... is a syntax that is currently not supported?
            if ( numSteps == 1 )
            {
                return true;
            }
            else if ( numSteps == 2 )
            {
                return isCAMQueryStep( context.stepAt(1) );
            }
            else
            {
                return false;
            }
        }
        
        /**
         * Bit PERM_NOACCMAN set in permissions forbids the access manager call; every other bit is
         * ignored here.
         */
        private boolean isAllowAccmanCall()
        {
            return ((permissions & CMStore.PERM_NOACCMAN) == 0);
        }

        private boolean isCAMQueryStep (CMStorePathStep step) throws CMException
        {
            // A step with no wildcard names a specific object, so it is never treated as a search
            // of external objects.
            if ( !step.TestContainsWildCards() )
            {
                return false;
            }
            // With deferred locking, an empty cache result array means nothing internal matched,
            // so only external objects can answer.
            if ( AdvancedSettings.CAMSEARCHDEFERREDLOCKING && context.getCacheResults() != null && context.getCacheResults().length == 0)
            {
              return true;
            }

            // At this point, we know we are searching with a wildcard query.
            // Cached objects can be searched by the CMStore, but not external objects
            // (objects from the CAM store). Thus when the parent object is external, search only for external objects.
            // When the parent object is internal, search for both internal and external objects, unless the query contains
            // predicates that explicitly exclude internal or external objects.

            int internalObjectID = dbStore.getInternalIdFromCAMID(camid);
            // An id of 0 means no internal object carries this CAMID.
            if (internalObjectID != 0)
                {
                    try
                    {
                        // There is an internal object for the CAMID. If it is an account, we need to look for external objects
                        // only and if it is a folder, search for external objects as well unless the query suggest we should not.
                        // Account objects in the cache do not have children, so the cache query is not necessary.
                        // If explicit internal or external object selections are in the query, do just that.
                        int classID = dbStore.getCache().CMCacheGetClass(internalObjectID);
                        // Account matters because account objects in the cache have no children.
                        boolean isAccount = (classID == CMObjectClass.ACCOUNT.getID());
                        boolean hasExternalPredicates = step.hasPredicatesReferencingExternalClass();
                        boolean hasInternalPredicates = step.hasPredicatesReferencingInternalClass();
                        if (hasExternalPredicates || hasInternalPredicates)
                        {
                            if (isAccount)
                                {
                                // It is an account id and the query explicitly requests only external objects, so do the query.
                                return (!hasInternalPredicates);
                                }
                            else
                                {
                                // The first item is a folder. If the query explicitly requests only external objects do the query.
                                return hasExternalPredicates;
                                }
                        }
                        else
                        {
                            // The query does not have special predicates, so search for external objects only if the current
                            // object is not an account. If it is a folder object, both the cache and CAM will be searched.
                            return (!isAccount);
                        }
                    }
                    catch (CMCacheException cause)
                    {
                        // Cache failures reach the caller as CMStoreUnexpected, not as
                        // CMCacheException.
                        throw new CMStoreUnexpected(cause, "cache exception");
                    }
                }
                else
                {
                    // There is no internal object with the CAMID. Search for external objects only.
                    return true;
                }

        }

        private CMStoreXPath getCMStoreXPath (String namespaceID, String directorySubPath) throws CMStoreParseException
        {
            // /directory/(*|namespace)[@id="::"]//*[@id='CAMID']
            String newPathStr = "/directory/";
            newPathStr += directorySubPath;
            newPathStr += "[@id=";
            newPathStr += CMStoreXPath.attributeQuoteString(namespaceID);
            newPathStr += "]";
            newPathStr += "//*[@id='";
            // The CAMID goes inside single quotes, so single quotes inside it must be encoded.
            newPathStr += CMStoreXPath.attributeEncodeString(camid, '\'');
            newPathStr += "']";

            return getCMStoreXPath(newPathStr);
        }

        private CMStoreXPath getCMStoreXPath (String path) throws CMStoreParseException
        {
            // The new path keeps the context's lock manager flag, and is marked as having its
            // locks already, so no second lock is taken.
            CMStoreXPath newPath = new CMStoreXPath(path, context.getLockManagerUsageFlag());
            // Steps from index 1 on are copied, which drops the CAMID step itself.
            newPath.append(context, 1);
            newPath.setLocksHaveBeenObtained();
            return newPath;
        }
    }

    public CAMID ( CMStoreMetadata metaData )
    {
        super( metaData );
    }

    @Override
    public CMStoreQueryResults execute (
        CMStore store,
        CMStorePathStep firstStep,
        ICMStorePath context,
        CMProperty[] properties,
        OrderByField[] orderBy,
        int operation,
        int permissions,
        List<String> extraPermission,
        int skipObjects,
        int maxObjects ) throws CMException
    {
        CMDbStore dbStore = (CMDbStore)store;
        // Extract the arg (search path) so we can call the cache unmodified
        String camId = null;
        // Assumes the first predicate is the function call. With no argument camId stays null and
        // the method returns null.
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get( 0 );
        if ( parsedFunc.args.size() > 0 )
        {
            // Cache query function only has one arg
            CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)parsedFunc.args.get( 0 );
            // Only the first expression of the first argument is read; getArgTypes declares a
            // single argument.
            CMStorePredicateStringLiteral camidLiteral = (CMStorePredicateStringLiteral)arg.PredicateExpressions.get( 0 );
            camId = camidLiteral.literal;
        }
        if ( camId != null )
        {        
            CAMIDHelper helper = new CAMIDHelper(permissions, context, operation, camId, dbStore);
            if ( CMCAMIDHelper.CAMIDIsExternal(camId) )
            {
                String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID( camId );
                // External CAMID: asks the account (security) query results, or searches the
                // cached namespace subtree.
                if ( helper.isExternalCAMSearch() )
                {
                    // return account query results
                    return new CMDbStoreSecurityQueryResults( dbStore, context, properties, orderBy, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission, skipObjects, maxObjects );
                }
                else
                {
                    CMStoreXPath newPath = helper.getCMStoreXPath(namespaceID, "namespace");
                    try
                    {
                        return new CMDbStoreCacheQueryResults( dbStore, newPath, properties, orderBy, operation, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission );
                    }
                    catch ( CMCacheException e )
                    {
                        throw new CMStoreUnexpected( e, "cmStoreUnexpected" );
                    }
                    catch ( CMCacheAccessDenied e )
                    {
                        // convertAccessDeniedException is expected to throw; if it returns,
                        // control falls through to return null.
                        CMDbStoreSecurityUtil.convertAccessDeniedException( dbStore.getCache(), e );
                    }
                }

            }
            else
            {
                CMStoreXPath newPath = null;
                String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID( camId );
                try
                {
                    // First ensure the search path in the cache
                    // If there is no internal object that matches the CAMID, then it is not in the cache, and it is an external namespace
                    if ( camId.startsWith(":") && !CMCAMIDHelper.isFixedCAMID( camId ) )
                    {
                        if ( camId.startsWith("::") )
                        {
                            int object_id = CMCAMIDHelper.objectIdFromInternalCAMID(camId);

                            // Id 0 or negative skips the direct lookup and falls back to the
                            // namespace path.
                            if ( object_id > 0 )
                            {
                                String ref = dbStore.getCache().CMCacheGetSecurityReference( object_id );
                                // The cached object must still report exactly CAMID("<camId>") as
                                // its reference. Otherwise the id is stale and an empty result set
                                // is returned.
                                if ( ref == null  ||  !(ref.equals("CAMID(\"" + camId + "\")")) )
                                {
                                    // The object was not found in the cache by is internal search path, so perhaps it no longer in the cache.
                                    int[] initialObject = new int[0];
                                    // no results
                                    return new CMDbStoreCacheQueryResults( dbStore, initialObject, context, properties, orderBy, operation, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission ); // no results
                                }
                                else
                                {
                                    // The object was found in the cache by is internal search path, so we do the membership query.
                                    int[] objectID = new int[1];
                                    objectID[0] = object_id;
                                    CMDbStoreCacheQueryResults results = new CMDbStoreCacheQueryResults( dbStore, objectID, context, properties, orderBy, operation, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission ); // membership query

                                    // Note the type of query
                                    results.setIsMembershipQuery();

                                    return results;
                                }
                            }
                        }

                        String norbeviaNSPath = CMCAMIDHelper.NorbeviaNSPathFromCAMID( camId );
                        newPath = helper.getCMStoreXPath( norbeviaNSPath );
                    }

                    // Reached for fixed CAMIDs and for CAMIDs without a leading ':'; any namespace
                    // under /directory matches.
                    if ( newPath == null )
                    {
                        newPath = helper.getCMStoreXPath( namespaceID, "*" );
                    }

                    return new CMDbStoreCacheQueryResults( dbStore, newPath, properties, orderBy, operation, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission );
                }
                catch ( CMCacheException e )
                {
                    throw new CMStoreUnexpected( e, "cmStoreUnexpected" );
                }
                catch ( CMCacheAccessDenied e )
                {
                    CMDbStoreSecurityUtil.convertAccessDeniedException( dbStore.getCache(), e );
                }
            }
        }
        return null;
    }
    
    @Override
    public int getId()
    {
        // Function id and argument type code used by the path function registry; they must stay in
        // step with the registered definition.
        return 15;
    }

    @Override
    public int[] getArgTypes()
    {
        int[] argTypes = new int[1];
        argTypes[0] = 5;
        return argTypes;
    }

    @Override
    public String getName()
    {
        return "CAMID";
    }
}
