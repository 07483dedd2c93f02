/*
 * Accepts cache entries whose tenant id is in a fixed set, found by binary search.
 */
package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.entry.CacheEntry;

import java.util.Arrays;

public class TenantListFilter implements CacheEntryFilter
{
    private int[] tenantIds;

    public TenantListFilter(int[] allowedTenants)
    {
        tenantIds = allowedTenants;
        // Sorts the caller's own array in place, which binarySearch requires.
        Arrays.sort(tenantIds);
    }

    public boolean accept(CacheEntry entry)
    {
        return Arrays.binarySearch(tenantIds, entry.getTenantId()) >= 0;
    }
}
