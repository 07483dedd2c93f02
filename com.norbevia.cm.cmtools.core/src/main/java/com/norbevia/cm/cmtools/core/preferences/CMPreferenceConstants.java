/*
 * Holds the preference keys (the P_ names) and their default values (the D_ names) shared by the
 * preference initializer, the preference page and the request logger; the class cannot be
 * instantiated.
 */
package com.norbevia.cm.cmtools.core.preferences;

import java.util.Arrays;

/**
 * Preference keys and default values for CMTools.
 */
public class CMPreferenceConstants
{
	public static final String	P_CMURL				= "CMTOOLS_CMURL";
	public static final String	P_CMURL_LIST		= "CMTOOLS_CMURL_LIST";
	public static final String	P_SOAPACTION		= "CMTOOLS_soapaction";
	public static final String	P_SOAPACTION_LIST	= "CMTOOLS_soapaction_list";
	public static final String	P_BIBUSNS			= "CMTOOLS_BIBusNS";
	public static final String	P_FIND_TEXT			= "CMTOOLS_FIND_TEXT";
	public static final String	P_FIND_WRAP			= "CMTOOLS_FIND_WRAP";
	public static final String	P_FIND_CASE_SENSITIVE			= "CMTOOLS_FIND_CASE_SENSITIVE";
	/**
	 * The logging keys are read by the request logger and by the preference page, which treats an
	 * enabled flag with a blank log file as invalid.
	 */
	public static final String	P_ENABLE_LOGGING	= "com.norbevia.cm.cmtools.enableLogging";
	public static final String	P_LOG_FILE			= "com.norbevia.cm.cmtools.logFile";
	/**
	 * No default is defined here for this key or for the find and log-file keys, so the preference
	 * initializer leaves them to the store's own defaults.
	 */
	public static final String  P_GER_LOCATION     = "com.norbevia.cm.cmtools.gerlocation";
	
	public static final String	D_CMURL				= "http://localhost:9300/p2pd/servlet";
	/**
	 * List preferences are stored as one string encoded by PreferenceUtils; this list holds only
	 * the default URL and is the list key paired with the URL key on the preference page.
	 */
	public static final String	D_CMURL_LIST		= PreferenceUtils.encodeListPreference(Arrays.asList(new String[] { D_CMURL }));
	public static final String	D_SOAPACTION		= "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/202004/";
	/**
	 * The default SOAP action is the first entry of this encoded list, followed by the other
	 * action namespaces.
	 */
	public static final String	D_SOAPACTION_LIST	= PreferenceUtils.encodeListPreference(Arrays.asList(new String[] {
			D_SOAPACTION, "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201912/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201908/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201907/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201904/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201901/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201712/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201703/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201701/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201610/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201606/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201604/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201505/",
			"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201101/",
			"http://developer.norbevia.com/schemas/bibus/3#contentManagerService" }));
	public static final String	D_BIBUSNS			= "http://developer.norbevia.com/schemas/bibus/3/";

	/**
	 * Logging stays off until the user enables it.
	 */
	public static final boolean	D_ENABLE_LOGGING	= false;

	private CMPreferenceConstants()
	{
		// this class contains only constants - no instances allowed.
	}
}
