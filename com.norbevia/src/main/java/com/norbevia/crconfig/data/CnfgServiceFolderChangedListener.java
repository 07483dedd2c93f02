/*
 * Callback interface that receives service folder change events through serviceFolderChanged.
 */
package com.norbevia.crconfig.data;

import java.util.EventListener;

public interface CnfgServiceFolderChangedListener extends EventListener {

	public void serviceFolderChanged (CnfgServiceFolderChangedEvent evt);
}
