/*
 * Registers Megabytes as the default size unit in the plug-in preference store, so the preferred
 * factor is 1048576 and the suffix is MB until a user picks another unit.
 */
package com.norbevia.cm.cmsize.preferences;

import com.norbevia.cm.cmsize.CMSizePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class CMSizePreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = CMSizePlugin.getDefault().getPreferenceStore();
		// A value the user has saved still overrides this default.
		store.setDefault(CMSizePreferenceConstants.P_SIZE_UNITS, CMSizePreferenceConstants.SIZE_UNITS_MB);
	}

}
