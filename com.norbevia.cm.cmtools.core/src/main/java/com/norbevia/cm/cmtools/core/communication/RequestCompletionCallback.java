package com.norbevia.cm.cmtools.core.communication;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

/**
 * This interface defines the callback that is called after a background request finishes.
 * 
 * This interface DOES NOT REQUIRE that the code within runs in the UI thread, this is up to the caller
 * 
 *
 */
public interface RequestCompletionCallback<T extends CMRequest> {

	/**
	 * This method will be invoked on completion of the job.
	 * @param request The request that was sent or attempted
	 * @param e The exception encountered or null if successful
	 */
	public void notifyCompletion(T request, CMToolsException e);
	
	/**
     * This method will be invoked on completion of the job.
     * @param request The request that was sent or attempted
     * @param e The exception encountered or null if successful
     * @param fatalError whether or not the error is a fatal error
     */
    public void notifyCompletion(T request, CMToolsException e, boolean fatalError);
}
