package com.norbevia.cm.cache;

import static org.junit.Assert.assertTrue;

import com.norbevia.cm.cache.entry.CacheEntry;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LockHandlerHandleTest {
	/** A cache entry under the given parent (the root when null) that keeps the lock counts set on it. */
	private static CacheEntry entry(final int id, final CacheEntry parent) {
		final Map<String, Object> locks = new HashMap<String, Object>();
		return (CacheEntry) Proxy.newProxyInstance(CacheEntry.class.getClassLoader(), new Class<?>[] { CacheEntry.class }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("getObjectId"))
				return id;
			if (name.equals("isRoot"))
				return parent == null;
			if (name.equals("getParent"))
				return parent;
			if (name.startsWith("set"))
				return locks.put(name.substring(3), args[0]);
			Object value = locks.get(name.substring(3));
			return value != null ? value : method.getReturnType() == boolean.class ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0);
		});
	}

	/**
	 * A handler that holds a shared-descendant lock on a folder (the source of a copy) takes an
	 * exclusive lock on a child of it: its own lock on the parent is no other handler's.
	 */
	@Test
	public void ownSharedDescendantLockOnTheParentDoesNotDenyAnExclusiveLockOnTheChild() throws Exception {
		CacheEntry root = entry(0, null);
		CacheEntry folder = entry(5, root);
		CacheEntry child = entry(6, folder);
		LockHandlerHandle handle = new LockHandlerHandle(1);
		// as the lock handler takes them: the primary lock, then the ancestors' locks
		handle.Add(5, folder, LockTypes.LOCKTYPE_SHARED_DESCENDANT);
		handle.Add(0, root, LockTypes.LOCKTYPE_SHARED);

		handle.Add(6, child, LockTypes.LOCKTYPE_EXCLUSIVE);
		assertTrue(handle.hasExclusiveLocks_);
	}
}
