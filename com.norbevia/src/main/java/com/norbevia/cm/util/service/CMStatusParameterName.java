package com.norbevia.cm.util.service;

/**
 * The status values of the Content Manager service that CMServlet marks with CMStatusParameter.
 */
public enum CMStatusParameterName {
	/**
	 * ordinal() and values() follow this declaration order, so reordering changes them.
	 */
	RUNNING_MODE,
	IS_COMING_UP,
	IS_SUSPENDED,
	IS_SHUTTINGDOWN,
	HAS_SHUTDOWN
}
