package com.norbevia.cm.util.service;

import com.norbevia.cm.server.CMServlet;

/**
 * Reads the state of the Content Manager service from CMServlet.
 */
public class ServiceStateHelper {
	/**
	 * Created once when the class loads; getInstance always returns this instance.
	 */
	private static final ServiceStateHelper instance = new ServiceStateHelper();

	protected ServiceStateHelper() {
	}

	public static ServiceStateHelper getInstance() {
		return instance;
	}

	/**
	 * Reads the static field on every call, so the result is never cached here.
	 */
	public CMRunningMode getCMRunningMode() {
		return CMRunningMode.fromCode(CMServlet.CMRunningMode_);
	}
}
