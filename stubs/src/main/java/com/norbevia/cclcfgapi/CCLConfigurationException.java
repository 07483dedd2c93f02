/*
 * Stand-in for the maker's configuration API (com.norbevia.cclcfgapi): the checked exception of
 * the configuration calls.
 */
package com.norbevia.cclcfgapi;

public class CCLConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CCLConfigurationException(String message) {
		super(message);
	}

	public CCLConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
