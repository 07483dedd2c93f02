package com.norbevia.cm.cmtools.core.communication;

/**
 * Defines a listener that is notified when we log on and off 
 *
 */
public interface CMLogonLogoffListener {
	
	/**
	 * Called when we log on (configuration is updated with passport id)
	 */
	public void loggedOn();
	
	/**
	 * Called when we log off (configuration is updated with null)
	 */
	public void loggedOff();
	
	
}
