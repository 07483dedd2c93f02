/*
 * Implements the membership path function by handing the parsed call, taken from the first
 * predicate of the first step, to CMDbStoreMembership. The caller's properties, order, operation,
 * permissions and extra permissions go with it.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreMembership;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.List;

public class Membership extends NodeSetFunctionBaseImpl
{
    public Membership(CMStoreMetadata metadata)
    {
        super(metadata);
    }

    public CMStoreQueryResults execute(
                    CMStore store,
                    CMStorePathStep firstStep,
                    ICMStorePath path,
                    CMProperty [] properties,
                    OrderByField [] orderBy,
                    int operation,
                    int permissions,
                    List<String> extraPermission,
                    int skipObjects,
                    int maxObjects)
                    throws CMException
    {

        CMDbStore dbStore = (CMDbStore)store;

        // The path argument is not passed on, because the parsed function already carries the
        // call's arguments.
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction) firstStep.Predicates.get(0);

        return CMDbStoreMembership.execute(
                            parsedFunc,
                            dbStore, 
                            properties, 
                            orderBy, 
                            operation, 
                            permissions, 
                            extraPermission);
    }

    public int[] getArgTypes()
    {
        return new int [] { 1 };
    }

    public int getId()
    {
        return 16;
    }

    public String getName()
    {
        return "membership";
    }
}
