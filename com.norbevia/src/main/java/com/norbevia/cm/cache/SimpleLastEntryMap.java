/*
 * Keeps one array of child entries per parent cache entry and ignores the tenant id in every call.
 * Filling and pruning the arrays is left to LastEntryMap's insertEntry and removeEntry.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;

import java.util.HashMap;
import java.util.Map;

class SimpleLastEntryMap extends LastEntryMap {

    public void put(CacheEntry parent, CacheEntry child, int tenantId) {
        CacheEntry[] lastEntries = data.get(parent);
        if ( lastEntries == null) {
            lastEntries = new CacheEntry[1];
            data.put(parent, lastEntries);
        }
        // insertEntry may return a different array from the one passed in; only then is the map
        // repointed, otherwise the stored array is already current.
        CacheEntry[] afterInsert = super.insertEntry(lastEntries,child);
        if ( afterInsert != lastEntries ) {
            data.put(parent, afterInsert);
        }
    }

    protected CacheEntry[] getEntries(CacheEntry parent, int tenantId) {
        return data.get(parent);
    }

    public void remove(CacheEntry parentEntry) {
        data.remove(parentEntry);
    }

    public void remove(CacheEntry parent, int typeId, int tenantId) {
        CacheEntry[] entries = data.get(parent);
        // When the parent has no array, entries is null and that null is passed to removeEntry as
        // is.
        removeEntry(entries,typeId);
    }

    private Map<CacheEntry, CacheEntry[]> data = new HashMap<CacheEntry, CacheEntry[]>();

}
