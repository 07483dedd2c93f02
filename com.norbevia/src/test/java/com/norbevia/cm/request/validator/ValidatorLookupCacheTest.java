package com.norbevia.cm.request.validator;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ValidatorLookupCacheTest {
	/**
	 * A validator looked up often while its GUID is not fetched gets a GUID that still resolves,
	 * after the other map has evicted it.
	 */
	@Test
	public void validatorLookedUpOftenKeepsAGuidThatResolves() {
		// A room for 2 entries is what lets three distinct validators force an eviction.
		ValidatorLookupCache cache = new ValidatorLookupCache(2);
		cache.cacheNewValidator(new StringBasedValidator("a"));
		cache.cacheNewValidator(new StringBasedValidator("b"));
		// The second "a" is the repeated lookup that marks it as often used before "c" arrives.
		cache.cacheNewValidator(new StringBasedValidator("a"));
		cache.cacheNewValidator(new StringBasedValidator("c"));
		assertNotNull(cache.get(cache.cacheNewValidator(new StringBasedValidator("a"))));
	}
}
