package com.norbevia.cm.server;

import com.norbevia.cm.util.AsyncThreadPool;

import java.util.HashMap;

public class ASyncRequestManager
{

    private static ASyncRequestManager instance_;

    /**
     * The pool is created with the configured maximum when the manager is first built.
     */
    private AsyncThreadPool tpool_ = new AsyncThreadPool(AdvancedSettings.ASYNCREQUESTMGMT_MAXTHREADS);

    private HashMap hm_;

    /**
     * A synchronized lazy singleton; every caller shares the same state map and thread pool.
     */
    public static synchronized ASyncRequestManager getInstance()
    {
        if (instance_ == null)
        {
            instance_ = new ASyncRequestManager();
        }
        return instance_;
    }

    ASyncRequestManager()
    {
        hm_ = new HashMap();
    }

    /**
     * Set the maximum number of worker threads to handle the AsyncRequests.
     * 
     * @param max The maximum number of worker threads to set
     */
    public void setThreadPoolMaxThreads(int max)
    {
        // Zero or a negative value is ignored and the current maximum kept.
        if (max > 0) tpool_.setMaxThreads(max);
    }

    /**
     * Get the maximum number of worker threads currently set.
     * 
     * @return the maximum number of worker threads configured
     */
    public int getThreadPollMaxThreads()
    {
        return tpool_.getMaxThreads();
    }

    /**
     * Terminates the worker threads of the pool.
     **/
    public void terminateAsynThreadPool()
    {
        tpool_.terminateWorkerThreads();
    }

    /**
     * Return the asynche thread pool.
     * 
     * @return The thread pool
     */
    public AsyncThreadPool getThreadPool()
    {
        return tpool_;
    }

    public synchronized void createRequestStatus(String key, AsyncRequestState requestState)
    {
        hm_.put(key, requestState);
    }

    public synchronized void removeRequestStatus(String key)
    {
        hm_.remove(key);
    }

    public synchronized boolean updateRequestStatus(String key, int state)
    {
        AsyncRequestState ars = getRequestStatus(key);
        if (ars != null)
        {
            ars.setRequestState(state);
            // Putting the object back under the same key does not change the map; the state object
            // has already been updated in place.
            hm_.put(key, ars);
            return true;
        }
        return false;
    }

    public synchronized boolean updateRequestStatus(String key, int state, Exception e)
    {
        AsyncRequestState ars = getRequestStatus(key);
        if (ars != null)
        {
            ars.setRequestState(state, e);
            hm_.put(key, ars);
            return true;
        }
        return false;
    }

    public synchronized AsyncRequestState getRequestStatus(String key)
    {
        return (AsyncRequestState) hm_.get(key);
    }

    /**
     * The id and passport ID are concatenated without a separator; for example, "ab" + "c" gives
     * the same key as "a" + "bc".
     */
    public String getHashedId(String id)
    {
        StringBuffer hashedID = new StringBuffer();
        hashedID.append(id);
        hashedID.append(CMExecutionContext.get().getAccManPassportID());
        return hashedID.toString();
    }
}
