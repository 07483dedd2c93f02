/*
 * Keeps child-entry arrays per parent and, under each parent, per tenant id, so one parent can
 * hold separate child lists for different tenants. put creates the parent's tenant map and a
 * one-slot array on first use, then stores whatever array insertEntry returns. getEntries returns
 * null when either level is missing. Removing a whole parent drops every tenant's array at once,
 * while removing by type can target one tenant or all of them.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;

import java.util.HashMap;
import java.util.Map;

class TenantedLastEntryMap extends LastEntryMap {

    public void put(CacheEntry parent, CacheEntry child, int tenantId) {
        Map<Integer, CacheEntry[]> perTenantMap = data.get(parent);
        if ( perTenantMap == null ) {
            perTenantMap = new HashMap<Integer, CacheEntry[]>();
            data.put(parent, perTenantMap);
        }

        CacheEntry[] lastEntries = perTenantMap.get(tenantId);
        if ( lastEntries == null ) {
            lastEntries = new CacheEntry[1];
            perTenantMap.put(tenantId, lastEntries);
        }
        // insertEntry may hand back a new array; storing it under the tenant keeps later lookups
        // on the current one.
        CacheEntry[] afterInsert = super.insertEntry(lastEntries,child);
        if ( afterInsert != lastEntries ) {
            perTenantMap.put(tenantId, afterInsert);
        }
    }

    protected CacheEntry[] getEntries(CacheEntry parent, int tenantId) {
        Map<Integer, CacheEntry[]> perTenantMap = data.get(parent);
        if ( perTenantMap == null) {
          return null;
        }
        return perTenantMap.get(tenantId);
    }

    public void remove(CacheEntry parentEntry) {
        data.remove(parentEntry);
    }

    public void remove(CacheEntry parent, int typeId, int tenantId) {
        Map<Integer, CacheEntry[]> perTenantMap = data.get(parent);
        if (perTenantMap == null) {
            return;
        }

        // Tenant id 0 clears the type from every tenant's array under this parent, not from a
        // tenant keyed 0 alone.
        if ( tenantId == 0 ) {
            for ( CacheEntry[] entries : perTenantMap.values() ) {
                removeEntry(entries,typeId);
            }
        } else {
            // If this tenant never stored children for the parent, get returns null and that null
            // reaches removeEntry.
            removeEntry(perTenantMap.get(tenantId),typeId);
        }
    }

    private Map<CacheEntry, Map<Integer, CacheEntry[]>> data = 
                      new HashMap<CacheEntry, Map<Integer, CacheEntry[]>>();
}
