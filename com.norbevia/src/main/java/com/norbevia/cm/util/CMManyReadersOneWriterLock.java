package com.norbevia.cm.util;

import java.util.HashMap;

/**
 * This class implements a lock that allows multiple readers or one writer. When
 * the lock is obtained, a handle is returned that represents the lock. This
 * handle must be relinquished in order to release the lock. If the lock was
 * held for read, then it is incremented per thread so that the same lock can be
 * obtained multiple times. Upgrading from a read lock to a write lock will
 * result in an exception. Once a write lock has been obtained, an attempt to
 * recapture the write lock will increment the lock count. An attempt to lock
 * for write, while holding a read lock is illegal, and an exception results.
 */
public class CMManyReadersOneWriterLock
{
    /**
     * One shared handle serves every caller and every lock level, so a handle records nothing
     * about which thread or mode it stands for.
     */
    Handle handle_ = new Handle();
    int waitingReaders_;
    /**
     * Maps each reading thread to the number of read levels it holds, stored as an Integer that is
     * always at least 1.
     */
    HashMap currentReaders_ = new HashMap();
    int writerLocks_;

    // Write lookup is by thread. All write locks must be released before the
    // lock is free.
    int waitingWriters_;
    Thread writeOwner_;

    /**
     * Simple handle class to encapsulate the lock. When a Reader or Writer
     * acquires a read or write lock, it must be relinquished via this handle.
     * Each call to relinquish releases one level of the lock held by the
     * current thread.
     */
    public final class Handle
    {
        public void relinquish()
        {
            release();
        }
    }

    /**
     * Returns a handle that allows a reader to access the lock. This call will
     * block until a reader can acquire the lock. If the current thread holds
     * the write lock, the write lock count is incremented instead.
     * 
     * @return A handle that allows relinquishing of the lock.
     */
    public synchronized Handle acquireRead()
            throws InterruptedException
    {
        // Counted before any early return so the finally block always balances it.
        waitingReaders_++;
        Thread currentThread = Thread.currentThread();
        try
        {
            // Increment read count if holding read lock
            Integer threadLockCount = (Integer) currentReaders_.get(currentThread);
            // A thread already reading re-enters at once, even while a writer waits, so a nested
            // read cannot deadlock behind a queued writer.
            if (threadLockCount != null)
            {
                currentReaders_.put(currentThread, new Integer(
                        threadLockCount.intValue() + 1));
                return handle_;
            }
            // If we already own the lock for write then just increment lock
            // count
            if (writeOwner_ == currentThread)
            {
                writerLocks_++;
                return handle_;
            }
            // Put into wait state and wait until write lock released
            while ((writeOwner_ != null) || (waitingWriters_ > 0))
            {
                // If wait is interrupted, the finally block still decrements waitingReaders_ and
                // no read entry is recorded.
                wait();
            }
            // Set up readers map for lock.
            currentReaders_.put(currentThread, new Integer(1));
        }
        finally
        {
            waitingReaders_--;
        }
        return handle_;
    }

    /**
     * Returns a handle that allows a writer to access the lock. This call will
     * block until a writer can acquire the lock. The target thread cannot
     * currently have a read lock.
     * 
     * @return A handle that allows relinquishing of the lock.
     */
    public synchronized Handle acquireWrite()
            throws InterruptedException
    {
        // While this count is above zero, new readers block, so it must drop again on every exit
        // path, including the exception below.
        waitingWriters_++;
        try
        {
            Thread currentThread = Thread.currentThread();
            // If we already own the lock for write then just increment lock
            // count
            if (writeOwner_ == currentThread)
            {
                writerLocks_++;
                return handle_;
            }
            // If a read lock is detected, then throw exception, reads must be
            // lower than write lock
            Integer threadReadLockCount = (Integer) currentReaders_.get(currentThread);
            // Upgrading would deadlock, because this thread's own read entry keeps currentReaders_
            // non-empty forever.
            if (threadReadLockCount != null)
            {
                throw new IllegalStateException(
                        "Cannot acquire a Write lock because the current thread already has a read lock.");
            }
            // Put into wait state and wait until read locks released or
            // currently owned for write
            while ((currentReaders_.size() > 0) || (writeOwner_ != null))
            {
                wait();
            }

            // Lock is currently available for write. Set owner.
            writeOwner_ = currentThread;
            writerLocks_ = 1;
        }
        finally
        {
            // Decrementing here after a successful acquire can let readers see zero waiting
            // writers, but they still block on writeOwner_.
            waitingWriters_--;
        }
        return handle_;
    }

    /**
     * Releases one level of the read or write lock held by the current thread.
     */
    public synchronized void release()
    {
        Thread currentThread = Thread.currentThread();
        // If lock is held for write then proceed
        if (writeOwner_ != null)
        {
            if (writeOwner_ != currentThread)
            {
                throw new IllegalStateException(
                        "An attempt to release the lock was attempted by a thread other than an owning thread.");
            }
            // Decrement write lock count
            writerLocks_--;

            // If lock count == 0 then this released the last write lock
            if (writerLocks_ == 0)
            {
                writeOwner_ = null;
                // Wakes both waiting readers and waiting writers; each loop re-checks its own
                // condition.
                notifyAll();
            }
            return;
        }
        // Get the lock count from map
        Integer threadLockCountObj = (Integer) currentReaders_.get(currentThread);
        // This is reached when the lock is not held by this thread at all, including a release
        // with no matching acquire.
        if (threadLockCountObj == null)
        {
            throw new IllegalStateException(
                    "An attempt to release the lock was attempted by a thread other than an owning thread.");
        }
        int threadLockCount = threadLockCountObj.intValue() - 1;

        // 0 indicates that the last read lock is released
        if (threadLockCount == 0)
        {
            // Remove thread from list
            currentReaders_.remove(currentThread);
            // Notify that it could be possible to acquire a write lock now
            notifyAll();
        }
        // Update the lock count for the thread
        else
        {
            currentReaders_.put(currentThread, new Integer(threadLockCount));
        }
    }

    /**
     * Relinquish the lock (utility function). This function allows a null to be
     * passed, e.g. from a finally block where acquiring the lock failed.
     */
    public static final void safeRelease(Handle h)
    {
        try
        {
            if (h != null)
            {
                h.relinquish();
            }
        }
        // Eat all exceptions
        catch (Throwable x)
        {
        }
    }
    
    /**
     * @return true if map is currently locked for write
     */
    public synchronized boolean hasWrite()
    {
        return (writeOwner_ != null);
    }
    
    /**
     * @return true if map is currently locked for read
     */
    public synchronized boolean hasRead()
    {
        return (currentReaders_.size() > 0);
    }
}
