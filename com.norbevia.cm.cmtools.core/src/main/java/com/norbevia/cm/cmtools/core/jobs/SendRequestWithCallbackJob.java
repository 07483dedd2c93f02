package com.norbevia.cm.cmtools.core.jobs;

import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CAMAuthRecoverableException;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** 
 * Sends request on background thread.
 *
*/
public class SendRequestWithCallbackJob extends AbstractCMToolsJob
{

	protected CMRequest				request;
	protected RequestCompletionCallback	callback;


	/**
	 * Container for a CMRequest. Job calls delegates to perform that and handles asynchronous response.
	 * 
	 * @param request
	 *            CMRequest to send to CM.
	 * @param callback
	 *            The runnable to call when done. Can be null.
	 */
	public SendRequestWithCallbackJob(final CMRequest request, final RequestCompletionCallback callback)
	{
		super("Sending request to CM");
		setRequest(request);
		setCallback(callback);
	}

	/**
	 * Runs CM request asynchronously and performs callback on completion of request.
	 */
	@Override
	protected IStatus run(final IProgressMonitor monitor)
	{
		// UNKNOWN gives an indeterminate progress bar because the request duration cannot be
		// predicted.
		monitor.beginTask("Sending request to CM", IProgressMonitor.UNKNOWN);
		if (request.hasCaption())
		{
			monitor.subTask(request.getCaption());
		}
		CMToolsException exception = null;
		boolean exceptionIsFatal = false;
		try
		{
			// Logon-on-fault is taken from the request, as in the one-argument sendSynchronously.
			sendSynchronously(request, request.performLogonOnAuthenticationFault());
		} catch (CAMAuthRecoverableException e)
		{
			exception = e;
			// A leftover recoverable auth fault is passed on as non-fatal so the callback can
			// handle it differently from other errors.
			exceptionIsFatal = false;
		} catch (CMToolsException e)
		{
			exception = e;
			// Any other CMToolsException is reported to the callback as fatal.
			exceptionIsFatal = true;
		}

		// The callback is optional; without one, errors from this job are dropped silently.
		if (callback != null)
		{
			callback.notifyCompletion(request, exception, exceptionIsFatal);
		}
		monitor.done();
		// OK is returned even on failure; errors reach the caller only through the callback.
		return Status.OK_STATUS;
	}

	/**
	 * @return the request
	 */
	public CMRequest getRequest()
	{
		return request;
	}

	/**
	 * @param request
	 *            the request to set
	 */
	public void setRequest(final CMRequest request)
	{
		this.request = request;
	}

	/**
	 * @return the callback
	 */
	public RequestCompletionCallback getCallback()
	{
		return callback;
	}

	/**
	 * @param callback
	 *            the callback to set
	 */
	public void setCallback(final RequestCompletionCallback callback)
	{
		this.callback = callback;
	}

}
