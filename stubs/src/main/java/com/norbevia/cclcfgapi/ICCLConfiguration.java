/*
 * Stand-in for the maker's configuration API (com.norbevia.cclcfgapi), which is not to be had:
 * the configuration the server, the plug-ins and the configuration tool read.
 */
package com.norbevia.cclcfgapi;

import org.dom4j.Element;

public interface ICCLConfiguration {

	/**
	 * Loads <install>/configuration/cogstartup.xml and coglocale.xml.
	 */
	void init() throws CCLConfigurationException;

	/**
	 * The value of the named parameter: its text for a simple value, the XML of its value element
	 * for a structured one (arrays, opaque groups); null when absent and not required.
	 */
	String getValue(String path, boolean required) throws CCLConfigurationException;

	/**
	 * The value element of the named parameter; null when absent and not required.
	 */
	Element getValueElement(String path, boolean required) throws CCLConfigurationException;

	/**
	 * XML of the global settings: the locale, currency and font lists and maps, and the top-level
	 * parameters, each as <name><value>...</value></name>.
	 */
	String export() throws CCLConfigurationException;

	/**
	 * An absolute path for a path relative to the install's bin folder.
	 */
	String resolveEffectivePath(String path);

	boolean isInternalSSL() throws CCLConfigurationException;

	String normalizeLocale(String localeHint) throws CCLConfigurationException;

	boolean validateContentLocale(String localeId) throws CCLConfigurationException;

	boolean validateContentLocaleStrict(String localeId) throws CCLConfigurationException;

	boolean validateProductLocale(String localeId) throws CCLConfigurationException;

	String mapContentLocale(String localeHint, boolean required) throws CCLConfigurationException;

	String mapContentLocaleStrict(String localeHint, boolean required) throws CCLConfigurationException;

	String mapProductLocale(String localeHint, boolean required) throws CCLConfigurationException;
}
