package com.norbevia.cm.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionPoolTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String home;
	private ConnectionPool pool;

	/**
	 * A pool of its own, not the server's, with every slot taken; its keys are made under the
	 * install root.
	 */
	@Before
	public void fullPool() throws Exception {
		home = System.getProperty("cm.home");
		System.setProperty("cm.home", folder.getRoot().getPath());
		Constructor<ConnectionPool> constructor = ConnectionPool.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		pool = constructor.newInstance();
		pool.initialize();
		for (int i = 0; i < 100; i++)
			pool.getSession();
	}

	@After
	public void restoreHome() {
		if (home == null)
			System.clearProperty("cm.home");
		else
			System.setProperty("cm.home", home);
	}

	/**
	 * A slot released while a caller has just found none free is handed to that caller.
	 */
	@Test(timeout = 10000)
	public void aSlotReleasedRightAfterAFailedSearchReachesTheCaller() throws Exception {
		AtomicReference<TrustedSession> taken = new AtomicReference<TrustedSession>();
		Thread caller = new Thread(() -> {
			try {
				taken.set(pool.getSession());
			} catch (CAMCryptoException e) {
			}
		});
		caller.setDaemon(true);
		synchronized (pool) {
			caller.start();
			while (caller.getState() != Thread.State.BLOCKED && caller.getState() != Thread.State.WAITING)
				Thread.sleep(10);
			pool.release(0);
		}
		caller.join(2000);

		assertNotNull(taken.get());
	}

	/**
	 * A slot whose session cannot be made is freed again, and the caller learns why.
	 */
	@Test(timeout = 10000)
	public void aSlotWhoseSessionCannotBeMadeIsFreedAgain() throws Exception {
		Field slots = ConnectionPool.class.getDeclaredField("clientConnections");
		Field factory = ConnectionPool.class.getDeclaredField("camFactory");
		slots.setAccessible(true);
		factory.setAccessible(true);
		((TrustedSession[]) slots.get(pool))[99] = null;
		Object working = factory.get(pool);
		factory.set(pool, new CAMFactory() {
			public TrustedRequestSession createTrustedSession() throws CAMCryptoException {
				throw new CAMCryptoException("The keys cannot be read");
			}
		});
		pool.release(99);
		try {
			pool.getSession();
			fail();
		} catch (CAMCryptoException expected) {
		}

		factory.set(pool, working);
		pool.setNonBlocking(true);
		assertNotNull(pool.getSession());
	}

	/**
	 * A caller waiting for a slot learns of the shutdown when the pool is disposed.
	 */
	@Test(timeout = 10000)
	public void disposingThePoolEndsTheWaitOfACaller() throws Exception {
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread caller = new Thread(() -> {
			try {
				pool.getSession();
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		caller.setDaemon(true);
		caller.start();
		while (caller.getState() != Thread.State.WAITING)
			Thread.sleep(10);

		pool.dispose();
		caller.join(2000);

		assertTrue(failure.get() instanceof IllegalStateException);
	}
}
