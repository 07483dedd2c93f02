/*
 * Runs a query whose first step is a function that takes an argument path and a property
 * predicate. It evaluates the argument path, reads that reference-array property from each result,
 * and collects the distinct referenced object IDs. Those IDs become the starting set of a
 * cache-backed result, which applies the rest of the query, the requested properties, the ordering
 * and the caller's permissions. Null is returned when no usable reference is found.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathPredicate;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateAttribute;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.List;

public class ExpandReferences
{
    /**
     * The casts require the first step's first predicate to be a function whose arguments are a
     * path and then a predicate headed by an attribute; any other shape throws ClassCastException.
     */
    public static CMStoreQueryResults execute(
            CMDbStore store,
            ICMStorePath query,
            CMProperty[] properties,
            OrderByField[] orderBy,
            int operation,
            int permissions,
            List<String> extraPermission)
    throws CMException, CMCacheException, CMCacheAccessDenied
    {
        CMStorePathStep firstStep = query.stepAt(0);
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        CMStorePath argPath = (CMStorePath)parsedFunc.args.get(0);

        // We already know that there is only one predicate, an expression consisting of
        // a simple attribute predicate composed only of a valid property
        CMStorePathPredicate predicate = (CMStorePathPredicate)parsedFunc.args.get(1);
        CMStorePredicateAttribute predicateAttr = (CMStorePredicateAttribute)predicate.PredicateExpressions.get(0);
        CMProperty argProperty = predicateAttr.property;

        CMStoreQueryResults results = null;
        int[] objects = new int[32];
        int num_objects = 0;
        try
        {
            // Column 0 holds the object class and column 1 the reference property, matching
            // getValue(0) and getValue(1) below.
            CMProperty[] refProps = { CMProperty.OBJECTCLASS, argProperty };

            // Only some of the caller's permission bits are kept for the inner argument path;
            // read access is added when the property requires it.
            int refPermissions = 0x401 & permissions;
            if ( argProperty.requiresReadAccess() )
            {
                refPermissions |= 1;
            }
            results = store.executeQuery(argPath, refProps, null, 0, refPermissions, null);
            if (results != null)
            {
                while (results.next())
                {
                    CMObjectClass objClass = (CMObjectClass)results.getValue(0);
                    // Rows whose class lacks the property contribute nothing.
                    if ( ! objClass.hasProperty( argProperty ) )
                    {
                        continue;
                    }
                    CMBaseClassArray value = (CMBaseClassArray)results.getValue(1);
                    if ( value == null ) continue;
                    for (int i = 0; i < value.getSize(); i++)
                    {
                        CMObjectReference objRef = value.getReference(i);
                        // Null references and negative object IDs are skipped rather than added.
                        if(objRef == null)
                        {
                            continue;
                        }
                        int objID = objRef.getObjectID();
                        if(objID < 0) {
                            continue;
                        }
                        // screen for duplicates
                        boolean duplicate = false;
                        // A linear scan over the IDs gathered so far keeps each ID once, in
                        // first-seen order.
                        for (int n = 0; n < num_objects; n++)
                        {
                            if( objects[n] == objID )
                            {
                                duplicate = true;
                                break;
                            }
                        }
                        if (!duplicate) {
                            // grow the array when it is full; it is trimmed to size afterwards
                            if ( num_objects == objects.length )
                            {
                                // The capacity doubles when the array is full, going from 32 to 64
                                // to 128 slots.
                                int[] tmp = new int[ num_objects * 2 ];
                                System.arraycopy( objects, 0, tmp, 0, num_objects );
                                objects = tmp;
                            }
                            objects[num_objects] = objID;
                            num_objects++;
                        }
                    }
                }
            }
        }
        finally
        {
            if (results != null)
            {
                CMQueryUtils.safeQueryResultsRelease( results );
            }
        }
        if (num_objects == 0)
        {
            // it could be all duds or possibly there weren't any objects
            return null;
        }
        if ( objects.length != num_objects )
        {
            // For example, 40 IDs held in a 64-slot array are copied into a 40-slot array, so the
            // result sees exactly num_objects entries.
            int[] tmp = new int[ num_objects ];
            System.arraycopy( objects, 0, tmp, 0, num_objects );
            objects = tmp;
        }

        if ( query.size() == 1 )
        {
            // User passed in /entries( ... ), so we already have what we are looking for
            query = null;
        }
        else
        {
            try
            {
                // User way deeper than /entries(), so to facilitate postprocessing, want query result's root in store
                CMStoreXPath path = (CMStoreXPath)CMStoreXPath.parse( "/*" );
                path.append( query, 1 );
                query = path;
            }
            catch (CMStoreParseException e)
            {
                // just leaving it at this stage
            }
        }

        // The full caller permissions apply here, not the masked ones, together with the passport
        // ID from the current execution context.
        return new CMDbStoreCacheQueryResults(store, objects, query, properties, orderBy, operation, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission);
    }


}
