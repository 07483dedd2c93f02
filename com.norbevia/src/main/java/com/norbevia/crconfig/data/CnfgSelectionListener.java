/*
 * Receives the event DataManager fires when another folder is selected.
 */
package com.norbevia.crconfig.data;

import java.util.EventListener;

public interface CnfgSelectionListener extends EventListener {

	public void selectionChanged (CnfgSelectionEvent evt);
}
