/*
 * Receives the event DataManager fires when a parameter or folder value changes.
 */
package com.norbevia.crconfig.data;

import java.util.EventListener;

public interface CnfgValueChangedListener extends EventListener {

	public void valueChanged (CnfgValueChangedEvent evt);
}
