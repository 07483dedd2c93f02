package com.norbevia.crconfig;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A listener class which is triggered when a change to the password field occurs.
 * 
 */
class PasswdFieldListener implements DocumentListener {
	/**
	 * Set by any insert or removal and never cleared here; only setChanged resets it. Attribute
	 * changes alone do not set it.
	 */
	private boolean m_isChanged;

	/**
	 * Constructs the listener.
	 * Sets the <i>isChanged</i> property to false.
	 */
	public PasswdFieldListener() {
		super();
		m_isChanged=false;
	}

	/** Gives notification that the document has changed in some way.
	 * 
	 * In this listener nothing is done.
	 * @param e the issued document event
	 */
	public void changedUpdate(DocumentEvent e) {
		 
		
	}

	/** Gives notification that there was a removal of text. 
	 * 
	 * Sets the variable for <i>isChanged</i> property to true.
	 * If the variable is already true nothing is changed.
	 * @param e the event responsible for the document change 
	 */
	public void removeUpdate(DocumentEvent e) {
		if (!m_isChanged) {
			m_isChanged=true;
		}
	}

	/** Gives notification that there was an insert into the document.
	 * 
	 * Sets the variable for <i>isChanged</i> property to true.
	 * If the variable is already true nothing is changed.
	 * @param e the event responsible for the document change 
	 */
	public void insertUpdate(DocumentEvent e) {
		if (!m_isChanged) {
			m_isChanged=true;
		}
	}
	
	/**
	 * Returns the <i>changed</i> property of the password field.
	 * @return The <code>isChanged</code> property.
	 */
	public boolean isChanged() {
		return m_isChanged;
	}
	
	/**
	 * Changes the <i>changed</i> property of the password field.
	 * @param status the status of the <i>changed</i> property.
	 */
	public void setChanged(boolean status) {
		m_isChanged=status;
	}
}
