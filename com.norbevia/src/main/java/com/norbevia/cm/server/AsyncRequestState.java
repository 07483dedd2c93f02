/*
 * Holds the status of one asynchronous request: an int state code drawn from the constants below,
 * an optional exception and an optional primary request string. Setters are synchronized on the
 * instance, while getRequestState and getException read without locking. The static predicates
 * each compare a given code with one constant.
 */
package com.norbevia.cm.server;

public class AsyncRequestState
{
    public final static int REQUEST_RUNNING = 0;

    public final static int REQUEST_COMPLETED = 1;

    public final static int REQUEST_CANCELLED = 2;

    public final static int REQUEST_EXCEPTION = 3;
    
    public final static int REQUEST_QUEUED = 4;

    public final static int CM_SHUTDOWN = 5;
    
    /**
     * Expected to be one of the constants above, but the constructor and setters store any int
     * unchecked.
     */
    private int state_;

    // return orig async request when request is complete 
    private String primaryRequest_; 

    /**
     * Null until set by setException or the two-argument setRequestState.
     */
    private Exception e_;

    public AsyncRequestState(int state)
    {
        state_ = state;        
        e_ = null;
    }

    public int getRequestState()
    {
        return state_;
    }

    public synchronized void setRequestState(int state)
    {
        state_ = state;
    }    

    public synchronized void setPrimaryRequest(String primaryRequest)
    {
        primaryRequest_ = primaryRequest;
    }

    public synchronized String getPrimaryRequest()
    {
        return primaryRequest_;
    }
    
    /**
     * ASyncRequestManager's three-argument updateRequestStatus uses this form to record a state
     * and exception together.
     */
    public synchronized void setRequestState(int state, Exception e)
    {
        state_ = state;
        e_ = e;
    }

    public synchronized void setException(Exception e)
    {
        e_ = e;
    }

    public Exception getException()
    {
        return e_;
    }

    /**
     * These test the passed-in code, not state_, so callers supply getRequestState(); for example
     * isRequestRunning(0) is true and isRequestRunning(4) is false.
     */
    static public synchronized boolean isRequestRunning(int nState)
    {
        if (nState == REQUEST_RUNNING) return true;
        return false;
    }
    
    static public synchronized boolean isRequestQueued(int nState)
    {
        if (nState == REQUEST_QUEUED) return true;
        return false;
    }    
    static public synchronized boolean isRequestCancelled(int nState)
    {
        if (nState == REQUEST_CANCELLED) return true;
        return false;
    }    
    
    static public synchronized boolean isRequestException(int nState)
    {
        if (nState == REQUEST_EXCEPTION) return true;
        return false;
    }

    static public synchronized boolean isRequestCompleted(int nState)
    {
        if (nState == REQUEST_COMPLETED) return true;
        return false;
    }

}
