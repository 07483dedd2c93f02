package com.norbevia.cm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CMSynchronizedLRUCacheTest {
	/**
	 * The shared size is lowered below the entry count: the next add drops the oldest entries
	 * and returns.
	 */
	@Test(timeout = 5000)
	public void addAfterLoweringTheSizeDropsTheOldest() {
		// The CMInt is shared, so changing it changes the cache's limit without a call on the
		// cache.
		CMInt size = new CMInt(3);
		CMSynchronizedLRUCache cache = new CMSynchronizedLRUCache(size, "LoweredSizeCache");
		cache.add("a", "1");
		cache.add("b", "2");
		cache.add("c", "3");
		size.setValue(1);

		// With the limit now 1, d stays and the older c goes; the timeout fails an add that never
		// returns.
		cache.add("d", "4");

		assertEquals("4", cache.get("d"));
		assertNull(cache.get("c"));
	}
}
