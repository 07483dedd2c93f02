/*
 * Event object for a service folder change that carries only its source.
 */
package com.norbevia.crconfig.data;

import java.util.EventObject;

public class CnfgServiceFolderChangedEvent extends EventObject {

	public CnfgServiceFolderChangedEvent(Object source) {
		super(source);
	}
}
