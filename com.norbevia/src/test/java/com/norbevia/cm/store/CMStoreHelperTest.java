/*
 * Checks that CMStoreHelper.updateObjectInDeadockLoop gives back its locks when beginTransaction
 * throws. Proxies implement ICMLockManager, which records the name of each method called on it,
 * and CMStore, which throws CMException from beginTransaction and returns that recording lock
 * manager from getLockManager.
 */
package com.norbevia.cm.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.server.CMException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CMStoreHelperTest {
	/**
	 * An update whose transaction cannot be started, as when the database connection fails,
	 * releases the locks it requested.
	 */
	@Test
	public void locksAreReleasedWhenTheTransactionCannotStart() throws Exception {
		List<String> calls = new ArrayList<String>();
		ICMLockManager locks = (ICMLockManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ICMLockManager.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
		CMStore store = (CMStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CMStore.class },
				(proxy, method, args) -> {
					if (method.getName().equals("beginTransaction"))
						throw new CMException("cmErrSQLIn");
					return method.getName().equals("getLockManager") ? locks : null;
				});
		try {
			new CMStoreHelper().updateObjectInDeadockLoop(store, "CAMID(\"Local\")", Collections.emptyList(), Collections.emptyList(), 0);
			// fail() throws AssertionError, which the CMException catch does not take, so an
			// update that returns normally fails the test.
			fail();
		} catch (CMException expected) {
		}
		// Comparing the exact list checks that locks were requested once and released once, in
		// that order.
		assertEquals(Arrays.asList("requestLocks", "releaseLocks"), calls);
	}
}
