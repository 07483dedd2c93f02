package com.norbevia.cm.util;

import java.util.HashMap;

/**
 * Read/write lock whose operations do nothing; the acquire methods return null.
 */
public class CMReadWriteLock
{
    /**
     * None of these fields are used by any operation in this class.
     */
    Handle handle_ = new Handle();
    int waitingReaders_;
    HashMap currentReaders_ = new HashMap();
    int writerLocks_;
    int waitingWriters_;
    Thread writeOwner_;

    /**
     * Simple handle class to encapsulate the lock. Relinquishing the handle calls release().
     */
    public final class Handle
    {
        public void relinquish()
        {
            release();
        }
    }

    /**
     * Does nothing.
     * 
     * @return null
     */
    public synchronized Handle acquireRead()
        throws InterruptedException
    {
        // Callers get null, so they must release with safeRelease, which accepts it; calling
        // relinquish would fail.
        return null;
    }

    /**
     * Does nothing.
     * 
     * @return null
     */
    public synchronized Handle acquireWrite()
        throws InterruptedException
    {
        return null;
    }

    /**
     * Does nothing.
     */
    public synchronized void release()
    {
    }

    /**
     * Does nothing.
     */
    public static final void safeRelease(Handle h)
    {
    }
}
