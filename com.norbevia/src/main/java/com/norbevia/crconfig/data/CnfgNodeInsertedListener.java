/*
 * Receives the event DataManager fires when an instance folder is created.
 */
package com.norbevia.crconfig.data;

import java.util.EventListener;

public interface CnfgNodeInsertedListener extends EventListener {

	public void nodeInserted (CnfgNodeInsertedEvent evt);
}
