/*
 * Stand-in for the maker's configuration API (com.norbevia.cclcfgapi): hands out the configuration
 * of this installation (see CCLConfiguration).
 */
package com.norbevia.cclcfgapi;

public class CCLConfigurationFactory {

	private static final CCLConfiguration instance = new CCLConfiguration();

	/**
	 * The shared configuration; it loads its files on init() or on first read.
	 */
	public static ICCLConfiguration getInstance() {
		return instance;
	}

	/**
	 * A configuration of its own, loaded now.
	 */
	public static ICCLConfiguration createConfiguration() throws CCLConfigurationException {
		CCLConfiguration config = new CCLConfiguration();
		config.init();
		return config;
	}
}
