package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.AdvancedSettingsObserver;

/**
 * Contains observation logic for the DBSTore package
 *
 */
public class CMDbStoreFactoryObserver implements AdvancedSettingsObserver {

	/**
	 * Empty constructor
	 */
	public CMDbStoreFactoryObserver() {
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.server.AdvancedSettingsObserver#updateSettings()
	 */
	public void updateSettings() {
		// re-load the settings and re-verify them
		CMDbStoreFactory.verifyDBAdvancedSettingsSupported();
	}

}
