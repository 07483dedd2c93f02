package com.norbevia.cm.cmtools.core.request.authentication;

import com.norbevia.cm.cmtools.core.request.CMRequest;

/**
 * A request that logs on. It carries the passport of the session it logs on in and may carry
 * secrets, so the request log gets a copy without them.
 */
public abstract class AbstractCMLogonRequest extends CMRequest {

	/**
	 * Fixed at construction so the copy for the log carries the same session.
	 */
	protected final String passportId;

	protected AbstractCMLogonRequest(String passportId) {
		this.passportId = passportId;
	}

	/**
	 * @return a copy of this request in which every secret is masked
	 */
	public abstract AbstractCMLogonRequest generateSafeToLogRequest();
}
