/*
 * Declares the preference keys for the tester and, under the D_ prefix, their default values,
 * which the preference initializer registers in the plug-in's preference store. Most option
 * defaults are kept as strings even where they read as numbers or booleans, so they are stored as
 * string preferences; only the default-templates flag and the history limit have typed defaults.
 * The helper strips the shared key prefix to give a short option name.
 */
package com.norbevia.cm.cmtester.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class CMTesterPreferenceConstants {
	public static final String P_USE_DEFAULT_REQUEST_TEMPLATES = "cmtester.defaultRequestTemplates";
	public static final String P_REQUEST_TEMPLATES_DIR = "cmtester.requestTemplatesDir";
	/**
	 * Edited by the preference page through an integer field; its default, D_MAX_HISTORY, is 100.
	 */
	public static final String P_MAX_HISTORY = "cmtester.maxhistory";

	public static final String P_OPTIONS_FORMAT = "cmtester.format";
	public static final String P_OPTIONS_PRODUCT_LOCALE = "cmtester.productLocale";
	public static final String P_OPTIONS_CONTENT_LOCALE = "cmtester.contentLocale";
	public static final String P_OPTIONS_TIME_ZONE = "cmtester.timeZoneID";
	public static final String P_OPTIONS_TIME_FORMAT = "cmtester.timeFormat";
	public static final String P_OPTIONS_DATE_FORMAT_SHORT = "cmtester.dateFormatShort";
	public static final String P_OPTIONS_DATE_FORMAT_LONG = "cmtester.dateFormatLong";
	public static final String P_OPTIONS_SKIN = "cmtester.skin";
	public static final String P_OPTIONS_LIST_VIEW_SEPARATOR = "cmtester.listViewSeparator";
	public static final String P_OPTIONS_AUTOMATIC_PAGE_REFRESH = "cmtester.automaticPageRefresh";
	public static final String P_OPTIONS_SHOW_OPTION_SUMMARY = "cmtester.showOptionSummary";
	public static final String P_OPTIONS_DISPLAY_MODE = "cmtester.displayMode";
	public static final String P_OPTIONS_LINES_PER_PAGE = "cmtester.linesPerPage";
	public static final String P_OPTIONS_COLUMNS_PER_PAGE = "cmtester.columnsPerPage";
	public static final String P_OPTIONS_USE_ACCESSIBILITY_FEATURES = "cmtester.useAccessibilityFeatures";
	public static final String P_OPTIONS_SHOW_WELCOME_PAGE = "cmtester.showWelcomePage";
		
	//defaults
	public static final boolean D_USE_DEFAULT_REQUEST_TEMPLATES = true;
	public static final int D_MAX_HISTORY = 100;
	public static final String D_OPTIONS_FORMAT = "HTML";
    public static final String D_OPTIONS_PRODUCT_LOCALE = "en";
    public static final String D_OPTIONS_CONTENT_LOCALE = "en";
    public static final String D_OPTIONS_TIME_ZONE = "America/New_York";
    public static final String D_OPTIONS_TIME_FORMAT = "h:mm a";
    public static final String D_OPTIONS_DATE_FORMAT_SHORT = "M/d/yy";
    public static final String D_OPTIONS_DATE_FORMAT_LONG = "MMMM d, yyyy";
    public static final String D_OPTIONS_SKIN = "corporate";
    public static final String D_OPTIONS_LIST_VIEW_SEPARATOR = "none";
    public static final String D_OPTIONS_AUTOMATIC_PAGE_REFRESH = "30";
    public static final String D_OPTIONS_SHOW_OPTION_SUMMARY = "true";
    public static final String D_OPTIONS_DISPLAY_MODE = "list";
    public static final String D_OPTIONS_LINES_PER_PAGE = "15";
    public static final String D_OPTIONS_COLUMNS_PER_PAGE = "3";
    public static final String D_OPTIONS_USE_ACCESSIBILITY_FEATURES = "false";
    public static final String D_OPTIONS_SHOW_WELCOME_PAGE = "true";

    /**
     * Returns the text after the last dot of a key, so "cmtester.timeZoneID" gives "timeZoneID". A
     * name without a dot comes back whole, because lastIndexOf returns -1 and the substring then
     * starts at 0. A null name throws NullPointerException.
     */
    public static String getCMTesterPrefName(String strPrefName)
	{
		return strPrefName.substring(strPrefName.lastIndexOf(".") + 1);
	}

}
