package com.norbevia.crconfig.data;

import java.util.EventObject;

/**
 * Fired when an instance folder is deleted; the source is the deleted folder. The argument is the tree node of the folder, or null when no tree shows it.
 */
public class CnfgNodeDeletedEvent extends EventObject {

	private Object m_arg;

	/**
	 * The argument may be null. The source may not, because EventObject rejects a null source.
	 */
	public CnfgNodeDeletedEvent(Object source, Object arg) {
		super(source);
		m_arg = arg;
	}

	public Object getArg() {
		return m_arg;
	}
}
