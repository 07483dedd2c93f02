/*
 * Registers false as the default for the include-policies preference when the runtime initializes
 * preference defaults.
 */
package com.norbevia.cm.cmbrowser.preferences;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Initializes default preference values
 * 
 */
public class PreferenceInitializer 
	extends AbstractPreferenceInitializer
{
	/**
	 * Set default preferences.
	 */
	public void initializeDefaultPreferences()
	{
        IPreferenceStore store = CMToolsCorePlugin.getDefault().getPreferenceStore();
        // setDefault only fills the default layer, so a value the user has explicitly stored still
        // takes precedence.
        store.setDefault( PreferenceConstants.P_INCLUDE_POLICIES_IN_QUERIES,
                          PreferenceConstants.D_INCLUDE_POLICIES_IN_QUERIES );
	}
}
