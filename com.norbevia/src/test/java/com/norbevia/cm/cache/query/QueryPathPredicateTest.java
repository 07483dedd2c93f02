package com.norbevia.cm.cache.query;

import static org.junit.Assert.assertTrue;

import com.norbevia.cm.cache.ICache;
import com.norbevia.cm.cache.entry.CacheEntry;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class QueryPathPredicateTest {
	/** An instance of the interface whose methods all answer false, 0 or null. */
	@SuppressWarnings("unchecked")
	private static <T> T plain(Class<T> type, final Object cache) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Class<?> r = method.getReturnType();
			if (method.getName().equals("getCache"))
				return cache;
			// Only boolean and int returns get a value. Any other primitive return gets null,
			// which the proxy turns into a NullPointerException.
			return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
		});
	}

	private static boolean test(String predicate, int objectId) {
		// The query's cache is a proxy whose own getCache returns null.
		ICacheQuery query = plain(ICacheQuery.class, plain(ICache.class, null));
		QueryPathStep step = new QueryPathStep(query);
		QueryPathPredicate pred = new QueryPathPredicate(new CacheQueryParser(step, predicate), step);
		return pred.TestCacheEntry(objectId, query, plain(CacheEntry.class, null), null, 0, true, false);
	}

	/**
	 * "unsecured AND no message OR last": the false AND part must not stop the later OR term.
	 */
	@Test
	public void laterOrTermStillCountsAfterAFalseAnd() {
		assertTrue(test("@7and@10or@8", 1));
	}

	/**
	 * A has-access test on a namespace entry of a query that has no access manager grants access.
	 */
	@Test
	public void accessTestWithoutAccessManagerGrantsNamespace() {
		assertTrue(test("F12", 5));
	}
}
