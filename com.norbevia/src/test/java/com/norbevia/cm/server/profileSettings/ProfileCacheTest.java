package com.norbevia.cm.server.profileSettings;

import static org.junit.Assert.assertSame;

import com.norbevia.cm.store.InternalStoreId;

import org.junit.Test;

public class ProfileCacheTest {
	/**
	 * The system entry taken twice and given back once is still found by its tenant.
	 */
	@Test
	public void anEntryStillReferencedIsFoundByItsTenant() {
		ProfileCache cache = new ProfileCache();
		InternalStoreId storeId = new InternalStoreId(1L, 2L);
		ProfileCacheEntry entry = cache.put(new ProfileCacheEntry(storeId, 0, null));
		cache.get(storeId);

		cache.remove(storeId);

		assertSame(entry, cache.get(0));
	}
}
