/*
 * An abstract store of last child entries per parent, where each parent owns an array holding at
 * most one live entry per type. Subclasses decide how the array is found for a parent and tenant,
 * and this class supplies the scans over it. An entry counts as live only when its MLProp is
 * non-null.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;

import java.util.Arrays;

// when adding a mapping to this map, get the current norbevia user tenant
// and add the (coid, classId) to that element
abstract class LastEntryMap {
    public abstract void put(CacheEntry parent, CacheEntry entry,
            int norbeviaTenantIdForTenantedCache);

    public abstract void remove(CacheEntry parent,
            int classId, int cogTenId);

    public abstract void remove(CacheEntry parent);

    protected abstract CacheEntry[] getEntries(CacheEntry parent,
            int cogTenId);

    public CacheEntry get(CacheEntry parent, int classId, int cogTenId) {
        final CacheEntry[] lastEntries = getEntries(parent, cogTenId);
        return getEntry(lastEntries, classId);
    }

    /**
     * The last free slot seen wins, and a live entry of the same type is replaced in place. With
     * no free slot the array grows by one, so callers must keep the returned array. Example:
     * [type1, null] plus a type2 entry fills index 1.
     */
    protected CacheEntry[] insertEntry(CacheEntry[] entries, CacheEntry lastEntry) {
        int unused = entries.length;
        for (int i = 0; i < entries.length; i++) {
            if (!(entries[i] != null && entries[i].getMLProp() != null)) {
                unused = i;
            } else if (entries[i].getType() == lastEntry.getType()) {
                // replace an existing one
                entries[i] = lastEntry;
                return entries;
            }
        }
        if (unused == entries.length) {
            entries = Arrays.copyOf(entries, entries.length + 1);
        }
        entries[unused] = lastEntry;
        return entries;
    }

    /**
     * Any non-live entry it meets is also nulled, and a null array is a no-op.
     */
    protected void removeEntry(CacheEntry[] entries, int classId) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length; i++) {
            CacheEntry e = entries[i];
            if (e != null && (e.getType() == classId || e.getMLProp() == null)) {
                entries[i] = null;
            }
        }
    }

    protected CacheEntry getEntry(CacheEntry[] lastEntries, int classId) {
        if (lastEntries == null) {
            return null;
        }
        for (CacheEntry e : lastEntries) {
            if (e != null && e.getMLProp() != null && e.getType() == classId) {
                return e;
            }
        }
        return null;
    }
}
