package com.norbevia.cm.util.service;

import com.norbevia.cm.server.Servlet;

/**
 * The running modes of Content Manager, by the code CMServlet keeps: 1 running, 2 standby, any
 * other code not running.
 */
public enum CMRunningMode {
	NOT_RUNNING,
	RUNNING,
	STANDBY;

	/**
	 * Any code other than the two constants maps to NOT_RUNNING; no code is rejected.
	 */
	public static CMRunningMode fromCode(int code) {
		switch (code) {
		case Servlet.RUNNING:
			return RUNNING;
		case Servlet.STAND_BY_MODE:
			return STANDBY;
		default:
			return NOT_RUNNING;
		}
	}
}
