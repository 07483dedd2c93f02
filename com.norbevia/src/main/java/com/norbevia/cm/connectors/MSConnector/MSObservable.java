/*
 * Makes Observable's protected setChanged public so outside callers can trigger notifications.
 */
package com.norbevia.cm.connectors.MSConnector;

import java.util.Observable;

public class MSObservable extends Observable {
	public void setChanged() {
		super.setChanged();
	}
}
