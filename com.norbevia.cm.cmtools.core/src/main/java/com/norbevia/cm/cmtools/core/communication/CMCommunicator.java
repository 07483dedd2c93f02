/*
 * Single entry point for talking to content manager. synchronousSendRequest and getResource block
 * the caller and go straight to the sender, while sendRequest and logoff wrap the request in a
 * background job that reports to a callback. Logon state lives in the shared configuration; the
 * sender updates its passport id from responses, and the configuration notifies logon/logoff
 * listeners.
 */
package com.norbevia.cm.cmtools.core.communication;

import com.norbevia.cm.cmtools.core.exceptions.CAMAuthRecoverableException;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.exceptions.IllegalThreadAccessException;
import com.norbevia.cm.cmtools.core.jobs.SendRequestWithCallbackJob;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.authentication.CMLogoffRequest;

/**
 * The class handles all communication with content manager. It holds a
 * helper class that actually sends the requests out, and receives responses and
 * parses them
 */
public class CMCommunicator implements RestCommunicator {

	// Singleton -- create as soon as it is loaded
	private static final CMCommunicator INSTANCE = new CMCommunicator();

	// private class for sending requests
	private CMCommunicatorSender m_sender;

	// configuration for the instance
	private CMCommunicatorConfiguration m_config;

	public static CMCommunicator getInstance() {
		return INSTANCE;
	}

	/**
	 * Both helpers read CMToolsCorePlugin.getDefault(), and the sender takes its logger, which
	 * start() creates, so getInstance must not be called first before the plugin has started.
	 */
	private CMCommunicator() {
		m_config = new CMCommunicatorConfiguration();
		m_sender = new CMCommunicatorSender(m_config);
	}

	public CMRequest synchronousSendRequest(CMRequest request)
			throws CAMAuthRecoverableException, CMToolsException,
			IllegalThreadAccessException {
		// Runs on the calling thread and returns the same request with the response parsed into
		// it.
		return m_sender.sendRequest(request);
	}

	public void logoff(RequestCompletionCallback caller) {
		// The request captures the current passport before it is cleared below; reversing these
		// steps would send a null passport.
		CMLogoffRequest req = new CMLogoffRequest(getPassportId());

		// Listeners get loggedOff and isLoggedOn turns false at once, before the job runs and
		// whatever the server answers.
		m_config.updatePassportId(null);
		
		SendRequestWithCallbackJob logoff = new SendRequestWithCallbackJob(
				req, caller);
		logoff.schedule();

	}

	public boolean isLoggedOn() {
		return m_config.isLoggedOn();
	}

	public void sendRequest(CMRequest request, RequestCompletionCallback callback) {

		SendRequestWithCallbackJob job = new SendRequestWithCallbackJob(
				request, callback);
		job.schedule();
	}

	/**
	 * Checked failures are wrapped in the unchecked RestException, since the interface method
	 * declares none.
	 */
	@Override
	public RestResponse getResource(String resource) {
		try {
			return m_sender.sendRestRequest(resource);
		} catch (CAMAuthRecoverableException e) {
			throw new RestException(e);
		} catch (CMToolsException e) {
			throw new RestException(e);
		}
	}
	
	public String getPassportId() {
		return m_config.getPassportId();
	}

	public void setPassportId(String passportId) {
		m_config.updatePassportId(passportId);
	}

	public String getBIBusNamespace() {
		return m_config.getBIBusNamespace();
	}

	public String getDispatcherURL() {
		return m_config.getDispatcherURL();
	}

	public void registerLogonLogoffListener(CMLogonLogoffListener listener) {
		m_config.registerLogonLogoffListener(listener);
	}

	public void removeLogonLogoffListener(CMLogonLogoffListener listener) {
		m_config.removeLogonLogoffListener(listener);
	}
}
