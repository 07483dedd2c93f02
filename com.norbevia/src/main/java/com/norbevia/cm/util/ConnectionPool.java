/*
 * Hands out session slots from one shared pool of 100, using a bit set in which a set bit marks a
 * slot in use and which also serves as the lock and wait monitor. initialize creates the factory
 * and sessions for slots 0 to 4, and other slots get a session the first time they are claimed.
 * getSession claims the lowest free slot and waits on the bit set while none is free, unless the
 * pool is non-blocking. release clears a slot and wakes one waiter, and dispose ends the pool and
 * wakes every waiter.
 */
package com.norbevia.cm.util;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;

import java.util.BitSet;

public class ConnectionPool
{
	private static final ConnectionPool instance = new ConnectionPool();
	private CAMFactory camFactory = null;
	private boolean poolDisposed = false;
	private int maximumPoolSize = 100;
	private boolean nonBlocking = false;
	/**
	 * Bit i is set while slot i is handed out; every read or change of it happens under this
	 * object's lock.
	 */
	private BitSet allocatedConnections;
	/**
	 * Sessions stay in their slots after release, so a later claim of the same slot reuses the
	 * session.
	 */
	private TrustedSession[] clientConnections;
	private boolean disposeUponFailure = false;

	private ConnectionPool()
	{
		allocatedConnections = new BitSet(maximumPoolSize);
		clientConnections = new TrustedSession[maximumPoolSize];
	}

	public synchronized static ConnectionPool getInstance()
	{
		return instance;
	}

	/**
	 * Must run before getSession, because assignConnection creates sessions for empty slots
	 * through camFactory.
	 */
	public void initialize() throws CAMCryptoException
	{
		camFactory = new CAMFactory();
		camFactory.initialize("<initializeDocument><serviceID>CM</serviceID></initializeDocument>".getBytes());
		clientConnections[0] = new TrustedSession(camFactory.createTrustedSession(), 0);
		clientConnections[1] = new TrustedSession(camFactory.createTrustedSession(), 1);
		clientConnections[2] = new TrustedSession(camFactory.createTrustedSession(), 2);
		clientConnections[3] = new TrustedSession(camFactory.createTrustedSession(), 3);
		clientConnections[4] = new TrustedSession(camFactory.createTrustedSession(), 4);
	}

	public TrustedSession getSession() throws IllegalStateException, CAMCryptoException
	{
		int nextAvailablePosition = -1;

		while (true)
		{
			if (poolDisposed)
			{
				throw new IllegalStateException("The connection pool has been shutdown");
			}
			// For example, with slots 0 and 1 taken this marks and returns 2; it returns -1 when
			// all 100 are taken.
			nextAvailablePosition = testAndSetNextAvailable();
			if (-1 == nextAvailablePosition)
			{
				try
				{
					if (nonBlocking)
					{
						return null;
					}
					else
					{
						synchronized (allocatedConnections)
						{
							// Waits on the slot set, whose lock release holds when it clears a slot
							// and notifies one waiter and dispose holds when it wakes them all,
							// unless a slot came free or the pool was disposed since the search. The
							// loop rechecks for disposal and a free slot after every wakeup or
							// interrupt.
							if (!poolDisposed && allocatedConnections.nextClearBit(0) >= maximumPoolSize)
								allocatedConnections.wait();
						}
					}
				}
				catch (InterruptedException e)
				{
				}
				continue;
			}
			break;
		}
		return assignConnection(nextAvailablePosition);
	}

	private TrustedSession assignConnection(int position) throws CAMCryptoException
	{
		TrustedRequestSession trs;
		// Only an empty slot creates a session, through the factory set up by initialize.
		if (clientConnections[position] == null)
		{
			try
			{
				trs = camFactory.createTrustedSession();
				clientConnections[position] = new TrustedSession(trs, position);
			}
			catch (Exception e)
			{
				// The slot is freed again and the caller gets the failure.
				release(position);
				throw e;
			}
		}
		return clientConnections[position];
	}

	private int testAndSetNextAvailable()
	{
		synchronized (allocatedConnections)
		{
			int selectedPosition = -1;

			for (int i = 0; i < maximumPoolSize; i++)
			{
				if (!allocatedConnections.get(i))
				{
					selectedPosition = i;
					allocatedConnections.set(selectedPosition);
					break;
				}
			}
			return selectedPosition;
		}
	}

	/**
	 * Clears the slot and wakes one blocked getSession caller.
	 */
	void release(int position)
	{
		synchronized (allocatedConnections)
		{
			allocatedConnections.clear(position);
			allocatedConnections.notify();
		}
	}

	/**
	 * After disposal, any getSession call, including one that was waiting, throws
	 * IllegalStateException; a second dispose returns at once.
	 */
	public void dispose()
	{
		if (poolDisposed)
		{
			return;
		}
		synchronized (allocatedConnections)
		{
			poolDisposed = true;
			camFactory.terminate();
			allocatedConnections.notifyAll();
		}
	}

	/**
	 * When true, getSession returns null instead of waiting when all slots are taken.
	 */
	public void setNonBlocking(boolean b)
	{
		nonBlocking = b;
	}

	public boolean isDisposed()
	{
		return poolDisposed;
	}

	/**
	 * True only when no slot bit is set, that is, every claimed slot has been released.
	 */
	public boolean isIdle()
	{
		synchronized (allocatedConnections)
		{
			for (int i = 0; i < maximumPoolSize; i++)
			{
				if (allocatedConnections.get(i))
				{
					return false;
				}
			}
			return true;
		}
	}

	boolean isDisposeUponFailure()
	{
		return disposeUponFailure;
	}

	public void setDisposeUponFailure(boolean b)
	{
		disposeUponFailure = b;
	}

}
