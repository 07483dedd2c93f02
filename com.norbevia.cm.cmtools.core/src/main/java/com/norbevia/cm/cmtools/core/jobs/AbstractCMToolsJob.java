package com.norbevia.cm.cmtools.core.jobs;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.exceptions.CAMAuthRecoverableException;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.authentication.AbstractCMLogonRequest;
import com.norbevia.cm.cmtools.core.request.authentication.FormFieldVar;
import com.norbevia.cm.cmtools.core.request.authentication.FormFieldVarLogon;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Base class for all jobs that communicate with the CM. The scheduling rule is set in the constructor.
 *
 */
public abstract class AbstractCMToolsJob extends Job
{
	/**
	 * Part of interface requirements
	 * 
	 * @param name
	 *            caption associated with the job
	 */
	public AbstractCMToolsJob(final String name)
	{
		super(name);
		// Every job gets its own rule instance, so any serialization between jobs rests on how
		// CMCommunicationSchedulingRule compares instances, not on object identity.
		setRule(new CMCommunicationSchedulingRule());
	}

	/**
	 * Sends request to CM. If request fails with authentication fault a logon will be performed and the request will
	 * be sent again once the logon succeeds.
	 * 
	 * @param request
	 *            request object to send
	 * @return received response
	 * @throws CAMAuthRecoverableException
	 *             if authentication fault is returned by the CM even after the logon attempt.
	 * @throws CMToolsException
	 *             General error raised by sending synchronous request to CM
	 */
	public CMRequest sendSynchronously(final CMRequest request) throws CAMAuthRecoverableException, CMToolsException
	{
		// The request itself decides whether an authentication fault triggers a logon and one
		// resend.
		boolean logonRetry = request.performLogonOnAuthenticationFault();
		return sendSynchronously(request, logonRetry);
	}

	/**
	 * Sends request to CM. Warning: if logonRetry is false, a blank response is received every time there is a CAM Auth
	 * exception.
	 * 
	 * @param request
	 *            request object to send
	 * @param logonRetry
	 *            indication whether to logon on authentication fault or not
	 * @return received response
	 * @throws CAMAuthRecoverableException
	 *             if authentication fault is returned by the CM even after logon attempt
	 * @throws CMToolsException
	 *             General error raised by sending synchronous request to CM
	 */
	protected CMRequest sendSynchronously(final CMRequest request, final boolean logonRetry)
			throws CAMAuthRecoverableException, CMToolsException
	{
		try
		{
			getCommunicator().synchronousSendRequest(request);
		} catch (final CAMAuthRecoverableException e)
		{
			// With logonRetry false the fault is swallowed and the request is returned with
			// whatever response it holds, which is why callers must check it.
			if (logonRetry)
			{
				handleLogonRetry(request);
			}
		}
		// The same request object is returned, now carrying the response; no copy is made.
		return request;
	}

	/**
	 * Workhorse method for handling logon retry. Attempts to logon to CM (will potentially prompt user) and re-sends
	 * original request (the one that prompted logon retry).
	 * 
	 * @param request
	 *            the original request that generated CAML Authentication fault
	 * @throws CAMAuthRecoverableException
	 *             if logon retry with new credentials still fails
	 * @throws CMToolsException
	 *             General error raised by sending synchronous request to CM
	 */
	private void handleLogonRetry(final CMRequest request) throws CAMAuthRecoverableException, CMToolsException
	{
		// The outcome of doLogon is ignored, so a cancelled logon still falls through to the
		// resend below.
		doLogon();
		// A logon request is never resent after the logon itself, which prevents a logon from
		// recursing into another logon.
		if (!(request instanceof AbstractCMLogonRequest))
		{
			// The resend goes straight to the communicator, so a second authentication fault is
			// thrown to the caller instead of starting another logon cycle.
			getCommunicator().synchronousSendRequest(request);
		}
	}

	/**
	 * Loops sending FormFieldVarLogon requests with passport id and varNameValuePairs (which may have been retrieved
	 * from the user) until logon succeeds.
	 * 
	 * @return true if logon succeeded, or false if user canceled the logon procedure (or the CM dialog) by providing a
	 *         null varNameValuePairs
	 * @throws CMToolsException
	 *             General error raised by sending synchronous request to CM
	 * @throws CAMAuthRecoverableException
	 *             if authentication fault is returned by the CM even after logon attempt
	 */
	protected boolean doLogon() throws CMToolsException, CAMAuthRecoverableException
	{
		boolean loggedOn = false;
		// The first attempt uses only the passport id, letting an existing session succeed without
		// prompting the user.
		FormFieldVarLogon logon = new FormFieldVarLogon(getCommunicator().getPassportId());
		// Logon requests are sent without retry; a fault here must not start a nested logon.
		sendSynchronously(logon, false);
		if (!logon.successful())
		{
			while (!loggedOn)
			{
				// The dialog blocks this job thread until the user answers, and is fed the prompt
				// returned by the previous failed attempt.
				List<FormFieldVar> vars = CMToolsCorePlugin.getDefault().showBlockingLogonDialog(
						logon.getPromptInfo());
				if (vars != null)
				{
					logon = new FormFieldVarLogon(getCommunicator().getPassportId(), vars);
					sendSynchronously(logon, false);
					// The loop repeats until the CM accepts the credentials; only a cancelled
					// dialog ends it early.
					loggedOn = logon.successful();
				} else
				{
					return false;
				}
			}
		}

		// Reaching here without entering the loop leaves loggedOn false even though the first
		// attempt succeeded.
		return loggedOn;
	}

	/**
	 * @return the CM Communicator that all communication should be delegated to.
	 */
	protected CMCommunicator getCommunicator()
	{
		return CMCommunicator.getInstance();
	}

	@Override
	protected abstract IStatus run(IProgressMonitor monitor);
}
