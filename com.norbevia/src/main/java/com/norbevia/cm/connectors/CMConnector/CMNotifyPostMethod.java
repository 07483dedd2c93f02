/*
 * Subclasses DISPPostMethod with no added behaviour, and its constructor only invokes the parent
 * constructor.
 */
package com.norbevia.cm.connectors.CMConnector;

public class CMNotifyPostMethod extends DISPPostMethod {
	/**
	 * The constructor
	 */
	public CMNotifyPostMethod() {
		super();
	}
}
