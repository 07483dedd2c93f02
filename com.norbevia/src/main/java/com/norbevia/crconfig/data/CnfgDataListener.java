/*
 * Receives the event DataManager fires after a configuration is loaded.
 */
package com.norbevia.crconfig.data;

import java.util.EventListener;

public interface CnfgDataListener extends EventListener {

	public void dataLoaded (CnfgDataEvent evt);
}
