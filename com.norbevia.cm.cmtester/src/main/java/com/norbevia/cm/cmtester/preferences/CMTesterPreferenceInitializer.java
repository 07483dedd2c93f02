/*
 * Registers a default in the plug-in's preference store for each of the eighteen D_ constants, so
 * a key that was never set explicitly reads back as that default. The store comes from the plug-in
 * singleton, the same store the preference page edits, so a reset to defaults on that page
 * restores these values. Each call pairs one key with its default. The option keys are listed
 * alphabetically, which has no effect on the result because every key is distinct.
 */
package com.norbevia.cm.cmtester.preferences;

import com.norbevia.cm.cmtester.CMTesterPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class CMTesterPreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	public void initializeDefaultPreferences() {
		// setDefault only changes the default layer, so values a user has already saved keep
		// priority over everything registered below.
		IPreferenceStore store = CMTesterPlugin.getDefault().getPreferenceStore();

		// The constants' types select the boolean and int overloads of setDefault for these first
		// two keys, so they get typed defaults; every later call uses the String overload.
		store.setDefault(CMTesterPreferenceConstants.P_USE_DEFAULT_REQUEST_TEMPLATES, 
				CMTesterPreferenceConstants.D_USE_DEFAULT_REQUEST_TEMPLATES);
		store.setDefault(CMTesterPreferenceConstants.P_MAX_HISTORY,
				CMTesterPreferenceConstants.D_MAX_HISTORY);
		// This call and the column and line counts below go through the String overload, so "30",
		// "3" and "15" are stored as text even though they read as numbers.
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_AUTOMATIC_PAGE_REFRESH,
				CMTesterPreferenceConstants.D_OPTIONS_AUTOMATIC_PAGE_REFRESH);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_COLUMNS_PER_PAGE,
				CMTesterPreferenceConstants.D_OPTIONS_COLUMNS_PER_PAGE);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_CONTENT_LOCALE,
				CMTesterPreferenceConstants.D_OPTIONS_CONTENT_LOCALE);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_DATE_FORMAT_LONG,
				CMTesterPreferenceConstants.D_OPTIONS_DATE_FORMAT_LONG);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_DATE_FORMAT_SHORT,
				CMTesterPreferenceConstants.D_OPTIONS_DATE_FORMAT_SHORT);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_DISPLAY_MODE,
				CMTesterPreferenceConstants.D_OPTIONS_DISPLAY_MODE);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_FORMAT,
				CMTesterPreferenceConstants.D_OPTIONS_FORMAT);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_LINES_PER_PAGE,
				CMTesterPreferenceConstants.D_OPTIONS_LINES_PER_PAGE);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_LIST_VIEW_SEPARATOR,
				CMTesterPreferenceConstants.D_OPTIONS_LIST_VIEW_SEPARATOR);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_PRODUCT_LOCALE,
				CMTesterPreferenceConstants.D_OPTIONS_PRODUCT_LOCALE);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_SHOW_OPTION_SUMMARY,
				CMTesterPreferenceConstants.D_OPTIONS_SHOW_OPTION_SUMMARY);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_SHOW_WELCOME_PAGE,
				CMTesterPreferenceConstants.D_OPTIONS_SHOW_WELCOME_PAGE);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_SKIN,
				CMTesterPreferenceConstants.D_OPTIONS_SKIN);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_TIME_FORMAT,
				CMTesterPreferenceConstants.D_OPTIONS_TIME_FORMAT);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_TIME_ZONE,
				CMTesterPreferenceConstants.D_OPTIONS_TIME_ZONE);
		store.setDefault(CMTesterPreferenceConstants.P_OPTIONS_USE_ACCESSIBILITY_FEATURES,
				CMTesterPreferenceConstants.D_OPTIONS_USE_ACCESSIBILITY_FEATURES);
	}

}
