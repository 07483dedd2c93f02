/*
 * Receives the event DataManager fires when an instance folder is renamed.
 */
package com.norbevia.crconfig.data;

import java.util.EventListener;

public interface CnfgNodeRenamedListener extends EventListener {

	public void nodeRenamed (CnfgNodeRenamedEvent evt);
}
