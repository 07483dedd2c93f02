package com.norbevia.crconfig.data;

import java.util.EventObject;

/**
 * Fired when a configuration has been loaded; the source is the root folder.
 */
public class CnfgDataEvent extends EventObject {

	/**
	 * EventObject rejects a null source, so a configuration must be loaded before this is fired.
	 */
	public CnfgDataEvent(Object source) {
		super(source);
	}
}
