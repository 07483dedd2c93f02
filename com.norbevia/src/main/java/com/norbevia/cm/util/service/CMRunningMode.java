package com.norbevia.cm.util.service;

/**
 * The running modes of Content Manager, by the code CMServlet keeps: 1 running, 2 standby, any
 * other code not running.
 */
public enum CMRunningMode {
	NOT_RUNNING,
	RUNNING,
	STANDBY;

	public static CMRunningMode fromCode(int code) {
		switch (code) {
		case 1:
			return RUNNING;
		case 2:
			return STANDBY;
		default:
			return NOT_RUNNING;
		}
	}
}
