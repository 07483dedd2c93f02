/*
 * Keeps profile entries in a chained hash table keyed by store id, with a reference count per
 * entry and a second array indexed by tenant id for direct lookup. put either returns an existing
 * entry with the same store id, adding one reference, or links the new entry at the head of its
 * bucket. Removal takes one reference away and unlinks the entry only when the count reaches zero,
 * or at once when discarding. Every read and change of the table, count and tenant array runs
 * inside a synchronized method, so all of them share the cache's own lock.
 */
package com.norbevia.cm.server.profileSettings;

import com.norbevia.cm.store.InternalStoreId;

import java.util.Arrays;

public class ProfileCache
{
	/**
	 * Must be a power of two, because getIndex masks the hash with size - 1; doubling in rehash
	 * keeps that true.
	 */
	private static final int INITIAL_SIZE = 32;

	private int size;
	/**
	 * Number of entries linked in the table; growth starts once it would exceed the bucket count,
	 * so the load stays at most one entry per bucket.
	 */
	private int count = 0;
	private int mask;
	private ProfileCacheEntry[] entries;
	/**
	 * Holds the most recently put entry for each tenant, and grows to tenantId + 1 slots when
	 * needed.
	 */
	private ProfileCacheEntry[] tenanted;

	public ProfileCache()
	{
		this.size = INITIAL_SIZE;
		this.mask = this.size - 1;
		this.entries = new ProfileCacheEntry[this.size];
		this.tenanted = new ProfileCacheEntry[1];
	}

	/**
	 * Unlike the store-id lookup, this leaves the reference count unchanged.
	 */
	public synchronized ProfileCacheEntry get(int tenantId)
	{
		if (tenantId >= tenanted.length)
			return null;

		return tenanted[tenantId];
	}

	/**
	 * Each hit adds one reference, which a later remove gives back; a miss changes nothing.
	 */
	public synchronized ProfileCacheEntry get(InternalStoreId storeID)
	{
		if (storeID == null)
			return null;

		int idx = getIndex(storeID);

		ProfileCacheEntry entry = entries[idx];
		while (entry != null)
		{
			if (entry.getStoreId().equals(storeID))
			{
				entry.updateReferenceCount(1);
				return entry;
			}

			entry = entry.getNext();
		}

		// not found
		return null;
	}

	private int getIndex(InternalStoreId id)
	{
		// Example: a hash of 100 with 32 buckets gives 100 & 31 = 4, and after growth to 64 gives
		// 100 & 63 = 36; the mask also clears the sign bit, so negative hashes stay in range.
		return id.hashCode() & mask;
	}

	/**
	 * When an equal store id is already cached, the argument is not stored and the existing entry
	 * comes back, so callers must use the returned object; a null store id stores nothing and
	 * returns null.
	 */
	public synchronized ProfileCacheEntry put(ProfileCacheEntry entry)
	{
		InternalStoreId storeId = entry.getStoreId();
		if (storeId == null)
			return null;

		int idx = getIndex(storeId);

		// see if it's already there
		ProfileCacheEntry item = entries[idx];
		while (item != null)
		{
			if (item.getStoreId().equals(storeId))
			{
				item.updateReferenceCount(1);
				return item;
			}

			item = item.getNext();
		}

		// not found. reserve space
		count++;
		// With 32 buckets, the 33rd entry doubles the table to 64, and the index must be
		// recomputed because the mask changed.
		if (count > size)
		{
			rehash();
			// recalc index
			idx = getIndex(storeId);
		}

		// now add to head of chain
		entry.setNext(entries[idx]);
		entries[idx] = entry;

		// initial ref count is 1
		entry.updateReferenceCount(1);
		// Negative tenant ids, such as the placeholder entry's, get no tenant slot.
		addToTenants(entry);
		return entry;
	}

	private void addToTenants(ProfileCacheEntry entry)
	{
		int tenantId = entry.getTenantId();
		if (tenantId < 0)
			return;

		if (tenantId >= tenanted.length)
		{
			tenanted = Arrays.copyOf(tenanted, tenantId + 1);
		}

		tenanted[tenantId] = entry;
	}

	/**
	 * Each entry is re-indexed with the new mask and pushed onto the head of its new chain, which
	 * reverses chain order; lookups do not depend on that order.
	 */
	private void rehash()
	{
		int oldSize = size;

		// double table size
		size = size << 1;

		mask = size - 1;
		ProfileCacheEntry[] tmp = new ProfileCacheEntry[size];

		// rehash the chains
		for (int i = 0; i < oldSize; i++)
		{
			ProfileCacheEntry entry = entries[i];
			while (entry != null)
			{
				// next is saved first because setNext below overwrites the link being followed.
				ProfileCacheEntry next = entry.getNext();
				int idx = getIndex(entry.getStoreId());
				entry.setNext(tmp[idx]);
				tmp[idx] = entry;
				entry = next;
			}
		}

		entries = tmp;
	}

	/**
	 * Only the entry's store id is used, so this releases whichever cached entry has that id.
	 */
	public void remove(ProfileCacheEntry entry)
	{
		removeInternal(entry.getStoreId(), false);
	}

	public void remove(InternalStoreId storeId)
	{
		removeInternal(storeId, false);
	}

	/**
	 * Unlinks the entry whatever its reference count.
	 */
	public void discard(InternalStoreId storeId)
	{
		removeInternal(storeId, true);
	}

	private synchronized void removeInternal(InternalStoreId storeId, boolean discard)
	{
		if (storeId == null)
			return;

		int idx = getIndex(storeId);

		// find the item
		ProfileCacheEntry prev = null;
		ProfileCacheEntry item = entries[idx];
		while (item != null)
		{
			if (!item.getStoreId().equals(storeId))
			{
				prev = item;
				item = item.getNext();
				continue;
			}

			// found it
			if (discard || item.updateReferenceCount(-1) == 0)
			{
				if (prev == null)
					entries[idx] = item.getNext();
				else
					prev.setNext(item.getNext());

				count--;
				// The tenant slot is cleared only when the entry leaves the table.
				int tenantId = item.getTenantId();
				if (tenantId >= 0 && tenantId < tenanted.length)
				{
					tenanted[tenantId] = null;
				}
			}
			break;
		}
	}
}
