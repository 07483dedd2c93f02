/*
 * Receives the event DataManager fires when an instance folder is deleted.
 */
package com.norbevia.crconfig.data;

import java.util.EventListener;

public interface CnfgNodeDeletedListener extends EventListener {

	public void nodeDeleted (CnfgNodeDeletedEvent evt);
}
