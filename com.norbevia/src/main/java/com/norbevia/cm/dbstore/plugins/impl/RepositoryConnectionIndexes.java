/*
 * Records where public connections, public signons and tenant connections sit in a query's result
 * arrays. Callers can then count them, resolve a data source name from an id array, or trim the
 * public objects out of the cache result. Positions are stored in the order they are added and are
 * only meaningful for the result they were taken from.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RepositoryConnectionIndexes {

    CMDbStore store;
    /**
     * Positions within the result, not object ids.
     */
    List<Integer> publicConnections;
    List<Integer> publicSignons;
    List<Integer> tenantConnections;

    RepositoryConnectionIndexes(CMDbStore store) {
        this.store = store;
        publicConnections = new ArrayList<Integer>();
        tenantConnections = new ArrayList<Integer>();
        publicSignons = new ArrayList<Integer>();
    }

    void addPublicConnection(int classIndex) {
        publicConnections.add(Integer.valueOf(classIndex));
    }

    void addPublicSignon(int classIndex) {
        publicSignons.add(Integer.valueOf(classIndex));
    }

    void addTenantConnection(int classIndex) {
        tenantConnections.add(Integer.valueOf(classIndex));
    }

    boolean hasMultipleTenantIndexes() {
        return tenantConnections.size() > 1;
    }

    boolean hasUniqueTenantIndex() {
        return tenantConnections.size() == 1;
    }

    boolean hasMultiplePublicIndexes() {
        return publicConnections.size() > 1;
    }

    /**
     * Prefers the first tenant connection and falls back to the first public one; with neither,
     * the id stays 0 and is looked up as it is. Returns the cache name of the connection's parent,
     * or an empty string when either id is negative or the name lookup fails.
     */
    String getDataSourceName(int[] cmIds) throws CMException {
        int connectionObjectId = 0;
        if (tenantConnections.size() > 0) {
            connectionObjectId = cmIds[tenantConnections.get(0).intValue()];

        } else if (publicConnections.size() > 0) {
            connectionObjectId = cmIds[publicConnections.get(0).intValue()];
        }

        String dataSourceName = "";
        if (connectionObjectId < 0) {
            return dataSourceName;
        }
        int parentObjectID = store.getCache().CMCacheGetParent(connectionObjectId);
        if (parentObjectID >= 0) {
            try {
                dataSourceName = store.getCache().CMCacheGetName(parentObjectID,
                        CMDbStoreCacheUtil.getCacheSearchLocales());
            } catch (CMCacheException e) {
                // Ignored; the name stays empty
            }
        }
        return dataSourceName;
    }

    void trimPublicObjects(CMCacheQueryInstance cacheQueryResult) throws CMCacheException {
        // Merging and sorting both lists lets the removals run in ascending order.
        List<Integer> connectionsAndSignons = new ArrayList<Integer>(publicConnections);
        connectionsAndSignons.addAll(publicSignons);
        Collections.sort(connectionsAndSignons);

        for (int idx = 0; idx < connectionsAndSignons.size(); idx++) {
            // Each trim removes one object and shifts later ones down by one, so the idx-th
            // removal subtracts idx. Example: positions 2, 5, 7 become trims at 2, 4 and 5.
            int classIdx = connectionsAndSignons.get(idx).intValue() - idx;
            cacheQueryResult.trimObjects(classIdx, classIdx);
        }
    }

}
