/*
 * Registers default values from the constants class in the core plugin's preference store;
 * setDefault only changes the fallback value, so any value the user has saved still wins. Keys not
 * set here, such as the log file and the external repository location, get the store's own empty
 * or false defaults.
 */
package com.norbevia.cm.cmtools.core.preferences;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class that is used to initialize default preference values.
 * 
 * 
 */
public class CMPreferenceInitializer extends AbstractPreferenceInitializer
{

	public void initializeDefaultPreferences()
	{
		IPreferenceStore store = CMToolsCorePlugin.getDefault().getPreferenceStore();
		store.setDefault(CMPreferenceConstants.P_CMURL, CMPreferenceConstants.D_CMURL);
		store.setDefault(CMPreferenceConstants.P_CMURL_LIST, CMPreferenceConstants.D_CMURL_LIST);
		store.setDefault(CMPreferenceConstants.P_SOAPACTION, CMPreferenceConstants.D_SOAPACTION);
		store.setDefault(CMPreferenceConstants.P_SOAPACTION_LIST, CMPreferenceConstants.D_SOAPACTION_LIST);
		store.setDefault(CMPreferenceConstants.P_BIBUSNS, CMPreferenceConstants.D_BIBUSNS);
		store.setDefault(CMPreferenceConstants.P_ENABLE_LOGGING, CMPreferenceConstants.D_ENABLE_LOGGING);
	}

}
