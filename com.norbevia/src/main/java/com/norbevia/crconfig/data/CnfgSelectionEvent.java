package com.norbevia.crconfig.data;

import java.util.EventObject;

/**
 * Fired when another folder is selected; the source is that folder.
 */
public class CnfgSelectionEvent extends EventObject {

	/**
	 * An empty selection cannot be expressed: EventObject rejects a null source.
	 */
	public CnfgSelectionEvent(Object source) {
		super(source);
	}
}
