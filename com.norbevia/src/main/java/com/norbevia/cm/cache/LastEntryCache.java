/*
 * Remembers the last child entry for each parent and class. Storage is split between two maps: a
 * tenant-aware map for tenant-0 parents when multitenancy is on, and a simple map for all other
 * parents. Reads and writes take the current user's tenant from the execution context, and
 * canBeCached says whether a parent may use this cache.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.server.CMExecutionContext;

public class LastEntryCache {
    private final SimpleLastEntryMap simpleCache = new SimpleLastEntryMap();
    private final TenantedLastEntryMap tenantedCache = new TenantedLastEntryMap();

    public synchronized void setLastEntry(CacheEntry parentEntry, CacheEntry lastEntry) {
        int tenantId = getCurrentUserTenantId();
        getMap(parentEntry).put(parentEntry, lastEntry, tenantId);
    }

    public synchronized CacheEntry getLastEntry(CacheEntry parentEntry, int classId) {
        int tenantId = getCurrentUserTenantId();
        return getMap(parentEntry).get(parentEntry, classId, tenantId);
    }

    public synchronized void clearLastEntryOfClass(CacheEntry parentEntry, int classId, int tenantId) {
        getMap(parentEntry).remove(parentEntry, classId, tenantId);
    }

    public synchronized void clearAllLastEntries(CacheEntry parentEntry) {
        getMap(parentEntry).remove(parentEntry);
    }

    /**
     * A parent with a policy-bearing child is refused. Under multitenancy, a parent with a nonzero
     * tenant is accepted, while a tenant-0 parent is refused for unfiltered admins or for users
     * who read two or more nonzero tenants.
     */
    public boolean canBeCached(CacheEntry parentEntry) {
        if (parentEntry.getHasChildWithPolicy()) {
            return false;
        }
        CMExecutionContext ctx = CMExecutionContext.get();
        if (ctx.isMultitenancyEnabled()) {
            if (parentEntry.getTenantId() != 0) {
                return true;
            }
            if (ctx.hasUnfilteredAdminAccess()) {
                return false;
            }
            if (userCanSeeObjectsBelongingToMultipleTenants(ctx)) {
                // don't cache global entries.
                return false;
            }
        }
        return true;
    }

    /**
     * Tenant 0 is not counted: ids {0, 5, 7} return true on reaching 7, while {0, 5} or a null
     * array return false.
     */
    private boolean userCanSeeObjectsBelongingToMultipleTenants(CMExecutionContext ctx) {
        int[] readTenantIds = ctx.getReadTenantIds();
        if (readTenantIds != null) {
            int count = 0;
            for (int tenant : readTenantIds) {
                if (tenant == 0)
                    continue;
                if (++count == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    private LastEntryMap getMap(CacheEntry entry) {
        // The map is chosen from the live context on each call, so a put and a later get reach the
        // same map only while the multitenancy setting stays unchanged.
        return maybeSharedMultitenant(entry) ? tenantedCache : simpleCache;
    }

    boolean maybeSharedMultitenant(CacheEntry entry) {
        return CMExecutionContext.get().isMultitenancyEnabled() &&
            entry.getTenantId() == 0;
    }

    private Integer getCurrentUserTenantId() {
        return CMExecutionContext.get().getCurrentUserTenantId();
    }
}
