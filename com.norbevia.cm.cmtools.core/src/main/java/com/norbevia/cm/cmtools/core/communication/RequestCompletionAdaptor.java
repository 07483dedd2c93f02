package com.norbevia.cm.cmtools.core.communication;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

/**
 * Adapter class realizing {@link RequestCompletionCallback}; it dispatches completion to
 * {@link #requestSuccessful(CMRequest)} or {@link #requestFailure(CMRequest, CMToolsException)},
 * which are left to be implemented in the inheriting classes
 * @param <T>
 */
public abstract class RequestCompletionAdaptor<T extends CMRequest> implements RequestCompletionCallback<T>
{
    public void notifyCompletion(T request, CMToolsException e)
    {
        // A null exception means success. Any non-null exception goes to requestFailure.
        if (e != null)
        {
            requestFailure(request, e);
        }
        else
        {
            requestSuccessful(request);
        }
    }
    
    @Override
    public void notifyCompletion(T request, CMToolsException e, boolean fatal)
    {
        // The fatal flag is dropped, so subclasses cannot tell fatal failures from non-fatal ones.
        notifyCompletion(request, e);
    }
    
    /**
     * This method will be invoked when successful completion of the request occurs
     * @param request Represents the request that was sent.
     */
    public abstract void requestSuccessful(T request);
    
    /**
     * This method will be invoked on failure of the request
     * @param request Represents the request that failed.
     * @param e The problem
     */
    public abstract void requestFailure(T request, CMToolsException e);
}
