package com.norbevia.crconfig.data;

import java.util.EventObject;

/**
 * Fired when a value changes; the source is the Parameter or Folder that changed.
 */
public class CnfgValueChangedEvent extends EventObject {

	/**
	 * DataManager casts the source to AbstractData to read its restart services.
	 */
	public CnfgValueChangedEvent(Object source) {
		super(source);
	}
}
